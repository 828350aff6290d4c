package com.quavovel.mir;

import android.util.Log;

/**
 * Socket管理器 - JNI接口
 * 负责与C++ Socket管理器通信
 */
public class SocketManagerJNI {
    private static final String TAG = "SocketManagerJNI";
    
    // 加载原生库
    static {
        // A load failure is only logged. Every native method called later then throws
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("cocos2dlua");
            Log.i(TAG, "Native library loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native library", e);
        }
    }
    
    // 连接回调接口
    public interface ConnectionCallback {
        void onConnectionResult(boolean success);
    }
    
    /**
     * One callback for the whole process. connect replaces it and disconnect clears it.
     */
    private static ConnectionCallback sConnectionCallback;
    
    /**
     * 设置连接回调
     */
    public static void setConnectionCallback(ConnectionCallback callback) {
        // Passes this class to native code each time, so native code can call
        // onSocketConnectionResult back.
        sConnectionCallback = callback;
        // 初始化JNI回调
        initCallback(SocketManagerJNI.class);
    }
    
    /**
     * 回调方法 - 由C++调用
     */
    public static void onSocketConnectionResult(boolean success) {
        // Called from native code. A result arriving after disconnect finds no callback and is
        // only logged.
        Log.i(TAG, "Socket connection result: " + success);
        if (sConnectionCallback != null) {
            sConnectionCallback.onConnectionResult(success);
        }
    }
    
    /**
     * 初始化JNI回调
     */
    public static native void initCallback(Class<?> clazz);
    
    /**
     * 发起Socket连接
     * @param ip 服务器IP
     * @param port 服务器端口
     * @param callback 连接结果回调
     */
    public static void connect(String ip, int port, ConnectionCallback callback) {
        Log.i(TAG, "Connecting to " + ip + ":" + port);
        // The callback is registered before the connection starts, so a result reported right away
        // is not lost.
        setConnectionCallback(callback);
        startSocketConnection(ip, port);
    }
    
    /**
     * 断开Socket连接
     */
    public static void disconnect() {
        Log.i(TAG, "Disconnecting socket");
        // The socket is stopped before the callback is cleared, so a result sent while stopping
        // still reaches the old callback.
        stopSocket();
        // 清理回调
        sConnectionCallback = null;
    }
    
    /**
     * 获取连接状态
     * @return true - 已连接, false - 未连接
     */
    public static boolean getConnectionStatus() {
        boolean connected = isConnected();
        Log.i(TAG, "Connection status: " + connected);
        return connected;
    }
    
    /**
     * 发送数据
     * @param data 要发送的字节数据
     * @return true - 发送成功, false - 发送失败
     */
    public static boolean send(byte[] data) {
        // Null or empty data is refused here and never reaches native code.
        if (data == null || data.length == 0) {
            Log.w(TAG, "Invalid data to send");
            return false;
        }
        
        Log.i(TAG, "Sending data, length: " + data.length);
        return sendData(data);
    }
    
    /**
     * 发送登录信息（JSON格式）
     * @param loginInfo 登录信息对象
     */
    public static void sendLogin(LoginInfo loginInfo) {
        if (loginInfo == null) {
            Log.w(TAG, "LoginInfo is null");
            return;
        }
        
        String json = loginInfo.toJson();
        Log.i(TAG, "Sending login info, length: " + (json != null ? json.length() : 0));
        // A null JSON string is still passed on; only the log shows length 0.
        sendLoginInfo(json);
    }
    
    /**
     * 快速发送登录包（12001）
     * @param loginInfo 登录信息对象
     */
    public static void sendLoginPacket(LoginInfo loginInfo) {
        if (loginInfo == null) {
            Log.w(TAG, "LoginInfo is null");
            return;
        }
        
        // 构建数据字符串，格式：account/password/token/deviceId/channelId
        int param = loginInfo.getLoginType().getCode();
        int tag = loginInfo.getSDKType().getCode();
        
        // Fields are joined in a fixed order with no escaping, and null becomes "". Account "a",
        // password "p", null token, device "d" and channel "official" give "a/p//d/official". A
        // '/' inside any value shifts every field after it.
        StringBuilder data = new StringBuilder();
        data.append(loginInfo.getAccount() != null ? loginInfo.getAccount() : "");
        data.append("/");
        data.append(loginInfo.getPassword() != null ? loginInfo.getPassword() : "");
        data.append("/");
        data.append(loginInfo.getToken() != null ? loginInfo.getToken() : "");
        data.append("/");
        data.append(loginInfo.getDeviceId() != null ? loginInfo.getDeviceId() : "");
        data.append("/");
        data.append(loginInfo.getChannelId() != null ? loginInfo.getChannelId() : "");
        
        // Only the length is logged, never the data, which carries the password and token.
        Log.i(TAG, "Building login packet - ident:12001, param:" + param + 
              ", tag:" + tag + ", data length:" + data.length());
        
        // 调用原生方法构建并发送12001登录包
        buildAndSendLoginPacket(12001, 0, param, tag, 0, data.toString());
    }
    
    /**
     * 快速构建并发送登录包（原生方法）
     * @param ident 消息标识
     * @param male 当前固定传0
     * @param param 登录类型
     * @param tag SDK类型
     * @param stick 当前固定传0
     * @param data 数据字符串
     */
    public static native void buildAndSendLoginPacket(int ident, int male, int param, int tag, int stick, String data);
    
    /**
     * 启动Socket连接
     * @param ip 服务器IP
     * @param port 服务器端口
     */
    public static native void startSocketConnection(String ip, int port);
    
    /**
     * 停止Socket连接
     */
    public static native void stopSocket();
    
    /**
     * 检查Socket是否已连接
     * @return true - 已连接, false - 未连接
     */
    public static native boolean isConnected();
    
    /**
     * 发送数据到服务器
     * @param data 要发送的字节数据
     * @return true - 发送成功, false - 发送失败
     */
    public static native boolean sendData(byte[] data);
    
    /**
     * 发送登录信息到服务器
     * @param jsonData 登录信息JSON字符串
     */
    public static native void sendLoginInfo(String jsonData);
}
