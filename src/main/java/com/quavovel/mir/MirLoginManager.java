/*
 * Runs every login path through one singleton. Each login method, once its input is ready, reports
 * onLoginStart, builds a LoginInfo with the Builder and hands it to connectAndLogin.
 * connectAndLogin sends it through SocketManagerJNI.sendLoginPacket, stores the account and token
 * in the mir_login_data preferences and then reports onLoginSuccess. loginWithToken reads those
 * two keys back; hasLoginInfo, getLastAccount and clearLoginInfo inspect or erase them, while the
 * guest id under its own key is left alone. The callback is optional and must be set before a
 * login call for its events to be seen.
 */
package com.quavovel.mir;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quavovel.mir.LoginInfo.LoginType;
import com.quavovel.mir.LoginInfo.SDKType;

import org.cocos2dx.lua.LoginStateManager;

/**
 * Mir游戏登录管理器
 * 统一处理所有类型的登录（游客、账号密码、手机号、微信、QQ、Token自动登录）
 */
public class MirLoginManager {
    private static final String TAG = "MirLoginManager";
    private static final String PREFS_NAME = "mir_login_data";
    private static final String KEY_LAST_ACCOUNT = "last_account";
    private static final String KEY_AUTO_LOGIN_TOKEN = "auto_login_token";
    private static final String KEY_GUEST_ID = "guest_id";
    
    /**
     * Created on the first getInstance call; contexts passed on later calls are ignored.
     */
    private static MirLoginManager sInstance;
    private Context mContext;
    /**
     * Single listener: setting a new one replaces the old, and null silences all events.
     */
    private LoginCallback mCallback;
    
    /**
     * 登录回调接口
     */
    public interface LoginCallback {
        void onLoginStart();
        void onLoginSuccess(String account, String token);
        void onLoginFailed(String error);
        void onNeedVerifyCode();
    }
    
    private MirLoginManager(Context context) {
        // Holding the application context keeps the singleton from retaining an Activity.
        mContext = context.getApplicationContext();
    }
    
    public static MirLoginManager getInstance(Context context) {
        // The outer test skips the lock once the instance exists; the inner one stops two threads
        // that both saw null from each creating one.
        if (sInstance == null) {
            synchronized (MirLoginManager.class) {
                if (sInstance == null) {
                    sInstance = new MirLoginManager(context);
                }
            }
        }
        return sInstance;
    }
    
    public void setLoginCallback(LoginCallback callback) {
        mCallback = callback;
    }
    
    /**
     * 账号密码登录
     */
    public void loginWithPassword(String account, String password) {
        Log.i(TAG, "账号密码登录: " + account);
        
        if (mCallback != null) mCallback.onLoginStart();
        
        // No token is set here, so the value saved for a later token login is whatever the Builder
        // leaves in that field.
        LoginInfo loginInfo = new LoginInfo.Builder()
            .setAccount(account)
            .setPassword(password)
            .setLoginType(LoginType.USERNAME_PASSWORD)
            .setSDKType(SDKType.CUSTOM)
            .setDeviceId(getDeviceId())
            .setChannelId(getChannelId())
            .build();
        
        connectAndLogin(loginInfo);
    }
    
    /**
     * 手机号登录
     */
    public void loginWithPhone(String phone, String verifyCode) {
        Log.i(TAG, "手机号登录: " + phone);
        
        if (mCallback != null) mCallback.onLoginStart();
        
        // 保存到Lua登录状态管理器
        LoginStateManager.getInstance().onSDKLoginSuccess(
            phone, verifyCode, "", "", phone, verifyCode
        );
        
        // The SMS code travels in the password slot, and the token is an empty string rather than
        // unset, so saveLoginInfo stores "" and a later loginWithToken passes its null check.
        LoginInfo loginInfo = new LoginInfo.Builder()
            .setAccount(phone)
            .setPassword(verifyCode)
            .setPhone(phone)
            .setToken("")
            .setLoginType(LoginType.PHONE_SMS)
            .setSDKType(SDKType.CUSTOM)
            .setDeviceId(getDeviceId())
            .setChannelId(getChannelId())
            .setGameServerId("")
            .build();
        
        connectAndLogin(loginInfo);
    }
    
    /**
     * 游客登录
     */
    public void loginAsGuest() {
        Log.i(TAG, "游客登录");
        
        if (mCallback != null) mCallback.onLoginStart();
        
        // The same random UUID is reused on every guest login from this install and also fills the
        // device id, so the account guest_<uuid> stays stable until app data is wiped.
        String guestId = getOrCreateGuestId();
        
        LoginInfo loginInfo = new LoginInfo.Builder()
            .setAccount("guest_" + guestId)
            .setPassword("")
            .setLoginType(LoginType.GUEST)
            .setSDKType(SDKType.CUSTOM)
            .setDeviceId(guestId)
            .setChannelId("guest")
            .build();
        
        connectAndLogin(loginInfo);
    }
    
    /**
     * 微信登录
     */
    public void loginWithWeChat(String accessToken, String openId) {
        Log.i(TAG, "微信登录: " + openId);
        
        if (mCallback != null) mCallback.onLoginStart();
        
        LoginInfo loginInfo = new LoginInfo.Builder()
            .setAccount(openId)
            .setToken(accessToken)
            .setLoginType(LoginType.WECHAT)
            .setSDKType(SDKType.CUSTOM)
            .setDeviceId(getDeviceId())
            .setChannelId("wechat")
            .build();
        
        connectAndLogin(loginInfo);
    }
    
    /**
     * QQ登录
     */
    public void loginWithQQ(String openId, String accessToken) {
        Log.i(TAG, "QQ登录: " + openId);
        
        if (mCallback != null) mCallback.onLoginStart();
        
        LoginInfo loginInfo = new LoginInfo.Builder()
            .setAccount(openId)
            .setToken(accessToken)
            .setLoginType(LoginType.QQ)
            .setSDKType(SDKType.CUSTOM)
            .setDeviceId(getDeviceId())
            .setChannelId("qq")
            .build();
        
        connectAndLogin(loginInfo);
    }
    
    /**
     * Token自动登录
     */
    public void loginWithToken() {
        Log.i(TAG, "Token自动登录");
        
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String lastAccount = prefs.getString(KEY_LAST_ACCOUNT, null);
        String token = prefs.getString(KEY_AUTO_LOGIN_TOKEN, null);
        
        // Missing data fails before onLoginStart, so listeners see onLoginFailed with no preceding
        // start.
        if (lastAccount == null || token == null) {
            Log.w(TAG, "没有保存的登录信息");
            if (mCallback != null) {
                mCallback.onLoginFailed("没有保存的登录信息");
            }
            return;
        }
        
        if (mCallback != null) mCallback.onLoginStart();
        
        LoginInfo loginInfo = new LoginInfo.Builder()
            .setAccount(lastAccount)
            .setToken(token)
            .setLoginType(LoginType.TOKEN)
            .setSDKType(SDKType.CUSTOM)
            .setDeviceId(getDeviceId())
            .setChannelId(getChannelId())
            .build();
        
        connectAndLogin(loginInfo);
    }
    
    /**
     * 连接服务器并发送登录信息
     */
    private void connectAndLogin(LoginInfo loginInfo) {
        // 直接构建并发送12001登录包
        SocketManagerJNI.sendLoginPacket(loginInfo);
        
        // 保存登录信息
        saveLoginInfo(loginInfo.getAccount(), loginInfo.getToken());
        
        Log.i(TAG, "登录信息已发送");
        
        // Success is reported as soon as the packet is handed to the socket layer, not after a
        // server reply, and the account and token saved just before become what loginWithToken
        // resends.
        if (mCallback != null) mCallback.onLoginSuccess(loginInfo.getAccount(), loginInfo.getToken());
    }
    
    /**
     * 保存登录信息
     */
    private void saveLoginInfo(String account, String token) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes asynchronously; a null token makes putString remove that key, so
        // hasLoginInfo would then report false.
        prefs.edit()
            .putString(KEY_LAST_ACCOUNT, account)
            .putString(KEY_AUTO_LOGIN_TOKEN, token)
            .apply();
    }
    
    /**
     * 清除登录信息
     */
    public void clearLoginInfo() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The guest id is kept, so a later guest login reuses the same account.
        prefs.edit()
            .remove(KEY_LAST_ACCOUNT)
            .remove(KEY_AUTO_LOGIN_TOKEN)
            .apply();
        
        Log.i(TAG, "登录信息已清除");
    }
    
    /**
     * 获取或创建游客ID
     */
    private String getOrCreateGuestId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String guestId = prefs.getString(KEY_GUEST_ID, null);
        
        if (guestId == null) {
            guestId = java.util.UUID.randomUUID().toString();
            prefs.edit().putString(KEY_GUEST_ID, guestId).apply();
            Log.i(TAG, "创建新游客ID: " + guestId);
        }
        
        return guestId;
    }
    
    /**
     * 获取设备ID
     */
    private String getDeviceId() {
        try {
            // A failure still yields a value, "unknown", so the builder always receives a string
            // from the catch path.
            return android.provider.Settings.Secure.getString(
                mContext.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID
            );
        } catch (Exception e) {
            Log.e(TAG, "获取设备ID失败", e);
            return "unknown";
        }
    }
    
    /**
     * 获取渠道ID
     */
    private String getChannelId() {
        // Fixed value; the WeChat, QQ and guest paths set their own channel names instead of
        // calling this.
        return "official";
    }
    
    /**
     * 检查是否有保存的登录信息
     */
    public boolean hasLoginInfo() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Both keys must exist; having only the account counts as no saved login.
        return prefs.contains(KEY_LAST_ACCOUNT) && prefs.contains(KEY_AUTO_LOGIN_TOKEN);
    }
    
    /**
     * 获取上次登录的账号
     */
    public String getLastAccount() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns an empty string when nothing was saved, whereas loginWithToken reads null in
        // that case.
        return prefs.getString(KEY_LAST_ACCOUNT, "");
    }
}
