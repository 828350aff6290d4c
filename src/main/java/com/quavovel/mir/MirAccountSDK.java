/*
 * Keeps one static Context set by init and uses it to check the READ_PHONE_STATE permission, read
 * the device's line number and turn a JSON account reply into callback arguments.
 * requestPhonePermission either asks the hosting Cocos2dxActivity for the permission or, when it
 * is already granted, reads the number through getPhoneNumber and passes it to the callback. The
 * context-using methods report an error or return an empty string until init has run.
 */
package com.quavovel.mir;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class MirAccountSDK {

    private static final String TAG = "MirAccountSDK";
    /**
     * Stays null until init, the only place it is assigned.
     */
    private static Context sContext;


    /**
     * When a callback is given, requestPhonePermission calls exactly one of these three methods
     * per request.
     */
    public interface PhonePermissionCallback {
        void onPermissionGranted(String phoneNumber);
        void onPermissionDenied();
        void onError(String error);
    }

    public interface SmsCallback {
        void onSuccess();
        void onError(String error);
    }
    public interface AccountCallback {
        void onSuccess(String username, String password, String authKey, String gameServerIp, String operationType);
        void onError(String error);
    }

    /**
     * 初始化SDK
     */
    public static void init(Context context, String gameKey) {
        // Only the context is kept; gameKey is not stored. Passing an Activity lets
        // requestPhonePermission prompt the user.
        sContext = context;

    }

    /**
     * 获取手机号码权限和号码
     */
    public static void requestPhonePermission(PhonePermissionCallback callback) {
        if (sContext == null) {
            if (callback != null) {
                callback.onError("SDK not initialized");
            }
            return;
        }

        // When the permission is missing, the user is prompted only if the context is a
        // Cocos2dxActivity, and onPermissionDenied fires at once without waiting for the answer,
        // so a caller must ask again later to obtain the number.
        if (ContextCompat.checkSelfPermission(sContext, Manifest.permission.READ_PHONE_STATE) 
                != PackageManager.PERMISSION_GRANTED) {
            // 请求权限
            if (sContext instanceof Cocos2dxActivity) {
                Cocos2dxActivity activity = (Cocos2dxActivity) sContext;
                ActivityCompat.requestPermissions(activity, 
                    new String[]{Manifest.permission.READ_PHONE_STATE}, 1001);
            }
            if (callback != null) {
                callback.onPermissionDenied();
            }
        } else {
            // 已经有权限，获取手机号码

            String phoneNumber = getPhoneNumber();

            if (callback != null) {
                callback.onPermissionGranted(phoneNumber);
            }
        }
    }

    /**
     * 获取本机号码
     */
    public static String getPhoneNumber() {
        if (sContext == null) {
            Log.e(TAG, "Context is null");
            return "";
        }

        // Any exception from the telephony service is logged and ends in the empty-string result
        // below.
        try {
            // 再次检查权限
            if (ContextCompat.checkSelfPermission(sContext, Manifest.permission.READ_PHONE_STATE) 
                    == PackageManager.PERMISSION_GRANTED) {
                
                @SuppressLint("MissingPermission") TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // 标准方式获取手机号码
                    String phoneNumber = tm.getLine1Number();
                    // Only the China country code is stripped: "+86" followed by 11 digits loses
                    // its first three characters, and a 13-character string starting with "86"
                    // loses two, leaving 11 digits in both cases; other numbers pass through
                    // unchanged.
                    if (phoneNumber != null && !phoneNumber.isEmpty()) {
                        // 去除+86前缀
                        if (phoneNumber.startsWith("+86")) {
                            phoneNumber = phoneNumber.substring(3);
                        } else if (phoneNumber.startsWith("86") && phoneNumber.length() == 13) {
                            phoneNumber = phoneNumber.substring(2);
                        }

                        return phoneNumber;
                    }
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to get phone number: " + e.getMessage());
        }

        // One empty result covers missing context, missing permission, no telephony service and no
        // number alike.
        return "";
    }


    /**
     * 解析账号响应并调用回调
     * 
     * @param response 服务器原始响应
     * @param callback 回调接口
     */
    private static void handleAccountResponse(String response, AccountCallback callback) {
        // A missing success field, a missing data object on success or a missing message on
        // failure throws inside this try, so the caller gets the generic parse error instead.
        try {
            Log.d(TAG, "=== handleAccountResponse 开始 ===");
            Log.d(TAG, "接收到服务器原始响应, 长度: " + (response != null ? response.length() : 0));
            
            JSONObject jsonResponse = new JSONObject(response);
            Log.d(TAG, "解析JSON成功，success字段: " + jsonResponse.getBoolean("success"));
            
            if (jsonResponse.getBoolean("success")) {
                // 获取账号信息
                JSONObject data = jsonResponse.getJSONObject("data");
                
                // 提取字段
                String username = data.optString("username", "");
                // optString turns absent fields into empty strings rather than nulls, and
                // operation_type falls back to "login".
                String password = data.optString("password", "");
                String authKey = data.optString("auth_key", "");
                String gameServerIp = data.optString("game_server_ip", "");
                String operationType = data.optString("operation_type", "login"); // 默认为登录操作
                
                Log.d(TAG, "解析账号数据:");
                Log.d(TAG, "  username: " + username);
                Log.d(TAG, "  password: " + (password.isEmpty() ? "" : "******"));
                Log.d(TAG, "  auth_key: " + (authKey.isEmpty() ? "" : "******"));
                Log.d(TAG, "  game_server_ip: " + gameServerIp);
                Log.d(TAG, "  operation_type: " + operationType);
                
                Log.d(TAG, "准备调用回调函数 onSuccess，传递username: " + username);
                
                // 调用回调
                if (callback != null) {
                    callback.onSuccess(username, password, authKey, gameServerIp, operationType);
                }
                
                Log.d(TAG, "=== handleAccountResponse 成功结束 ===");
            } else {
                String errorMessage = jsonResponse.getString("message");
                Log.e(TAG, "服务器返回失败: " + errorMessage);
                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Parse account response failed: " + e.getMessage());
            Log.e(TAG, "原始响应数据长度: " + (response != null ? response.length() : 0));
            e.printStackTrace();
            if (callback != null) {
                callback.onError("解析响应失败");
            }
        }
    }
}
