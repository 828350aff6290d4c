/*
 * Talks to a voice-chat HTTP service through one shared OkHttp client, making each call
 * synchronously on the calling thread. authenticate posts the id and username as JSON and, when
 * the reply's result is 0, stores the returned token. The two upload methods send multipart forms
 * and attach that token as a Bearer header only when it is non-empty, so a successful authenticate
 * beforehand changes what the uploads send. No method throws: authenticate returns a boolean and
 * the uploads return an UploadResult carrying either the server's fields or an error message. The
 * base URL is read from a system property at construction and can be replaced with setBaseUrl
 * before any request.
 */
package org.cocos2dx.lua;

import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class VoiceChatApiClient {
    private static final String TAG = "VoiceChatApiClient";
    
    /**
     * Shared by all three calls; connect times out after 30 s, reads and writes after 60 s each.
     */
    private OkHttpClient client;
    private String baseUrl;
    /**
     * Empty until authenticate succeeds; the empty value is what tells the upload methods to leave
     * out the Authorization header.
     */
    private String token;
    
    public VoiceChatApiClient() {
        // Endpoint paths are appended by plain concatenation, so the base must not end in a slash:
        // a base of ".../api" gives ".../api/auth", but ".../api/" would give ".../api//auth".
        this.baseUrl = System.getProperty("mir.voice.api.url", "http://192.168.1.100:9502/api"); // 默认值，可通过setBaseUrl覆盖
        this.token = ""; // 初始为空，需要认证获取
        
        // 创建OkHttp客户端，设置超时时间
        this.client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }
    
    /**
     * 设置API基础地址
     */
    public void setBaseUrl(String baseUrl) {
        // Takes effect only for requests built after this call; nothing is checked or normalised.
        this.baseUrl = baseUrl;
    }
    
    /**
     * 用户认证
     */
    public boolean authenticate(String yunvaId, String username) {
        // Every failure path returns false and leaves any earlier token in place, including
        // network errors and missing JSON keys.
        try {
            JSONObject authData = new JSONObject();
            authData.put("yunva_id", yunvaId);
            authData.put("username", username);
            // The nickname field is filled with the same value as username.
            authData.put("nickname", username);
            
            // RequestBody.create encodes the string with the charset named in the media type, here
            // UTF-8.
            RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), 
                authData.toString()
            );
            
            Request request = new Request.Builder()
                    .url(baseUrl + "/auth")
                    .post(requestBody)
                    .build();
            
            // try-with-resources closes the response so its connection goes back to the client's
            // pool, even on the early returns below.
            try (Response response = client.newCall(request).execute()) {
                // Unlike the uploads, authentication requires an HTTP 2xx status before the body
                // is read at all.
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    
                    // getInt throws when "result" is absent or not numeric, which lands in the
                    // catch below and returns false.
                    if (jsonResponse.getInt("result") == 0) {
                        // If "token" is missing, getString throws before the assignment, so the
                        // stored token is not touched.
                        this.token = jsonResponse.getString("token");
                        Log.d(TAG, "认证成功");
                        return true;
                    } else {
                        // The failure text comes from "msg" here, while the uploads read "errMsg";
                        // a missing "msg" throws and still ends in false.
                        Log.e(TAG, "认证失败: " + jsonResponse.getString("msg"));
                        return false;
                    }
                } else {
                    Log.e(TAG, "认证请求失败: " + response.code());
                    return false;
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "认证异常", e);
            return false;
        }
    }
    
    /**
     * 上传语音文件
     */
    public UploadResult uploadVoiceFile(String yunvaId, File voiceFile, int duration, String extraData) {
        // The file is streamed from disk when the body is written during execute, so a missing or
        // unreadable file fails there and is reported through the catch.
        try {
            // 创建语音文件请求体
            RequestBody fileBody = RequestBody.create(
                MediaType.parse("audio/*"), 
                voiceFile
            );
            
            // The form always carries yunva_id, dur as a decimal string and the voice part under
            // the file's own name.
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("yunva_id", yunvaId)
                    .addFormDataPart("dur", String.valueOf(duration))
                    .addFormDataPart("voice", voiceFile.getName(), fileBody);
            
            // 添加扩展数据
            if (extraData != null) {
                // Only a null extraData is skipped; an empty string is still sent as an empty
                // "expand" part.
                bodyBuilder.addFormDataPart("expand", extraData);
            }
            
            RequestBody requestBody = bodyBuilder.build();
            
            Request.Builder requestBuilder = new Request.Builder()
                    .url(baseUrl + "/upload/voice")
                    .post(requestBody);
            
            // 添加认证头
            if (!token.isEmpty()) {
                // Same header format as in uploadImageFile; with an empty token the request goes
                // out unauthenticated.
                requestBuilder.addHeader("Authorization", "Bearer " + token);
            }
            
            Request request = requestBuilder.build();
            
            try (Response response = client.newCall(request).execute()) {
                // The HTTP status is not checked here: any response with a body is parsed, and the
                // JSON "result" decides success, while a non-JSON error page throws and reaches
                // the catch.
                if (response.body() != null) {
                    String responseBody = response.body().string();
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    
                    if (jsonResponse.getInt("result") == 0) {
                        String voiceUrl = jsonResponse.optString("url", "");
                        String voiceText = jsonResponse.optString("text", "");
                        // If the server omits "dur", the caller's duration is echoed back; url and
                        // text default to empty strings.
                        int resultDuration = jsonResponse.optInt("dur", duration);
                        
                        Log.d(TAG, "语音上传成功: " + voiceUrl);
                        return new UploadResult(true, voiceUrl, voiceText, resultDuration, null);
                    } else {
                        String errorMsg = jsonResponse.optString("errMsg", "上传失败");
                        Log.e(TAG, "语音上传失败: " + errorMsg);
                        // Failures always carry null url and text and a duration of 0.
                        return new UploadResult(false, null, null, 0, errorMsg);
                    }
                } else {
                    Log.e(TAG, "语音上传请求失败: " + response.code());
                    // The message embeds the HTTP status, e.g. "请求失败: 502".
                    return new UploadResult(false, null, null, 0, "请求失败: " + response.code());
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "语音上传异常", e);
            // The exception message can be null, so a failed result may have a null errorMessage
            // too.
            return new UploadResult(false, null, null, 0, e.getMessage());
        }
    }
    
    /**
     * 上传图片文件
     */
    public UploadResult uploadImageFile(String yunvaId, File imageFile, String msgId) {
        // Follows the same request and reply handling as uploadVoiceFile, with an image part and
        // an optional msgID instead of dur and expand.
        try {
            // 创建图片文件请求体
            RequestBody fileBody = RequestBody.create(
                MediaType.parse("image/*"), 
                imageFile
            );
            
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("yunva_id", yunvaId)
                    .addFormDataPart("image", imageFile.getName(), fileBody);
            
            // 添加消息ID
            if (msgId != null) {
                // A null msgId leaves the field out entirely.
                bodyBuilder.addFormDataPart("msgID", msgId);
            }
            
            RequestBody requestBody = bodyBuilder.build();
            
            Request.Builder requestBuilder = new Request.Builder()
                    .url(baseUrl + "/upload/image")
                    .post(requestBody);
            
            // 添加认证头
            if (!token.isEmpty()) {
                requestBuilder.addHeader("Authorization", "Bearer " + token);
            }
            
            Request request = requestBuilder.build();
            
            try (Response response = client.newCall(request).execute()) {
                if (response.body() != null) {
                    String responseBody = response.body().string();
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    
                    if (jsonResponse.getInt("result") == 0) {
                        String imageUrl = jsonResponse.optString("url", "");
                        
                        Log.d(TAG, "图片上传成功: " + imageUrl);
                        // Images yield only a URL; text stays null and duration 0.
                        return new UploadResult(true, imageUrl, null, 0, null);
                    } else {
                        String errorMsg = jsonResponse.optString("errMsg", "上传失败");
                        Log.e(TAG, "图片上传失败: " + errorMsg);
                        return new UploadResult(false, null, null, 0, errorMsg);
                    }
                } else {
                    Log.e(TAG, "图片上传请求失败: " + response.code());
                    return new UploadResult(false, null, null, 0, "请求失败: " + response.code());
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "图片上传异常", e);
            return new UploadResult(false, null, null, 0, e.getMessage());
        }
    }
    
    /**
     * 上传结果类
     */
    public static class UploadResult {
        /**
         * Plain mutable holder: on success errorMessage is null, and on failure url and text are
         * null and duration is 0.
         */
        public boolean success;
        public String url;
        public String text;
        public int duration;
        public String errorMessage;
        
        public UploadResult(boolean success, String url, String text, int duration, String errorMessage) {
            this.success = success;
            this.url = url;
            this.text = text;
            this.duration = duration;
            this.errorMessage = errorMessage;
        }
    }
}
