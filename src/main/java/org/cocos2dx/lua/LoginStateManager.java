/*
 * Keeps one shared login state (flags, credentials, server address and login data) and drives the
 * SDK login dialog around it. It also stores a successful login in the "login_state"
 * SharedPreferences file and sends socket and protocol work to native methods, falling back to Lua
 * scripts when those fail. startSDKLogin marks a login as in progress, creates a one-count latch
 * and shows the dialog on the UI thread. onSDKLoginSuccess or onSDKLoginFailure then clears the
 * in-progress flag and counts the latch down, which lets waitForSDKLogin return. loadLoginData
 * restores a saved login at startup, and clearLoginState and clearLoginData wipe both memory and
 * preferences.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quavovel.mir.Mir2;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * 登录状态管理器
 * 负责管理游戏启动时的登录流程控制
 */
public class LoginStateManager {
    private static final String TAG = "LoginStateManager";
    /**
     * Created lazily by getInstance; the private constructor means no other instance can exist.
     */
    private static LoginStateManager instance;
    
    // 登录状态
    private boolean isSDKLoginInProgress = false;
    /**
     * Set true by onSDKLoginSuccess or by a valid loadLoginData; waitForSDKLogin, isLoggedIn and
     * isSDKLoginComplete all read it.
     */
    private boolean isSDKLoginComplete = false;
    /**
     * These four start as empty strings; onSDKLoginSuccess stores whatever it is given, so they
     * can hold null after a callback passes null.
     */
    private String loginData = "";
    private String username = "";
    private String password = "";
    private String serverIP = "";
    
    // 登录完成回调
    private CountDownLatch loginLatch;
    /**
     * A single listener; every notification site checks it for null first, so leaving it unset
     * only silences notifications.
     */
    private LoginStateListener listener;
    
    /**
     * 登录状态回调接口
     */
    public interface LoginStateListener {
        void onSDKLoginStarted();           // SDK登录开始
        /**
         * Fired after the login is saved, Lua is called back and the dialog is closed, with the
         * typed username and password rather than the ones returned by the server.
         */
        void onSDKLoginComplete(String username, String password, String serverIP, String loginData);     // SDK登录完成
        void onSDKLoginFailed(String error); // SDK登录失败
        /**
         * Fired only from waitForSDKLogin, and only when its wait times out.
         */
        void onDefaultLoginUsed();          // 使用默认登录
    }
    
    /**
     * 获取单例实例
     */
    public static LoginStateManager getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two racing first callers from each creating one.
        if (instance == null) {
            synchronized (LoginStateManager.class) {
                if (instance == null) {
                    instance = new LoginStateManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * JNI方法声明 - 用于调用JNI端的登录协议发送功能
     */
    public native void nativeSendLoginProtocol(int protocolID, String accountData);
    
    // 静态初始化 - 确保本地库加载
    static {
        // Loads the library that backs every native method here; a failure is only logged. Later
        // native calls then throw UnsatisfiedLinkError, which the socket and protocol wrappers
        // catch and turn into Lua fallbacks.
        try {
            System.loadLibrary("cocos2dlua");
            Log.i(TAG, "Native library loaded successfully for JNI calls");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native library for JNI calls", e);
        }
    }
    
    private LoginStateManager() {
        // 私有构造函数
    }
    
    /**
     * 设置登录状态监听器
     */
    public void setLoginStateListener(LoginStateListener listener) {
        // Passing null turns notifications off.
        this.listener = listener;
    }
    
    /**
     * 启动SDK登录流程
     */
    public void startSDKLogin() {
        Log.d(TAG, "startSDKLogin调用 - isSDKLoginInProgress=" + isSDKLoginInProgress + ", isSDKLoginComplete=" + isSDKLoginComplete);
        
        // A finished login is reset here so a fresh login can start. For example, after a success
        // (complete=true, inProgress=false) both flags become false and the method goes on to show
        // the dialog again.
        if (isSDKLoginComplete) {
            Log.d(TAG, "登录已完成，强制重置状态以允许重新登录");
            isSDKLoginComplete = false; // 强制重置
            isSDKLoginInProgress = false;
        }
        
        // A second call while a login is running returns here without replacing the latch, so
        // waiters keep the latch of the running attempt.
        if (isSDKLoginInProgress) {
            Log.d(TAG, "SDK登录已在进行中，跳过");
            return;
        }
        
        isSDKLoginInProgress = true;
        // The latch has count one; a single success or failure callback is enough to release every
        // waiter.
        loginLatch = new CountDownLatch(1);
        
        // 通知开始SDK登录
        if (listener != null) {
            listener.onSDKLoginStarted();
        }
        
        Log.d(TAG, "SDK登录流程已启动，准备显示登录界面");
        
        // 在新线程中显示SDK登录对话框
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "后台线程开始，准备调用startSDKLoginUI");
                startSDKLoginUI();
            }
        }).start();
    }
    
    /**
     * SDK登录成功回调（带原始用户名）
     */
    public void onSDKLoginSuccess(String processedUsername, String processedPassword, String serverIP, String loginData, String originalUsername, String originalPassword) {
        // Passwords are logged only as null, empty or a length, never as text.
        Log.d(TAG, "onSDKLoginSuccess调用: 服务器返回账号=" + processedUsername + ", 服务器返回密码=" + (processedPassword != null ? (processedPassword.isEmpty() ? "empty" : "有内容，长度=" + processedPassword.length()) : "null") + 
                  ", 服务器=" + serverIP + ", 输入账号=" + originalUsername + ", 输入密码=" + (originalPassword != null ? (originalPassword.isEmpty() ? "empty" : "有内容，长度=" + originalPassword.length()) : "null"));
        // The typed values are stored; the server-returned username is used only in log lines, and
        // the server-returned password is not stored.
        this.username = originalUsername;  // 保存原始用户名
        this.password = originalPassword;  // 保存原始密码
        this.serverIP = serverIP;
        this.loginData = loginData;
        // State is set before saveLoginData and the callbacks below, so persistence, Lua and the
        // listener all see the completed login.
        this.isSDKLoginComplete = true;
        this.isSDKLoginInProgress = false;
        
        // 保存登录数据到SharedPreferences
        saveLoginData();
        
        // SDK登录成功后显示本地悬浮窗
        showUserFloatingWindow(username, serverIP);
        
        // 向Lua层传递原始账号密码
        Log.d(TAG, "调用Mir2.onSDKLoginSuccess触发Lua回调，账号=" + username);
        // Lua gets the same typed credentials that were just saved.
        Mir2.onSDKLoginSuccess(username, password, serverIP, loginData);
        
        // 关闭SDK登录对话框
        Log.d(TAG, "关闭SDK登录对话框");
        SDKLoginDialog.closeDialog();
        
        // 通知登录完成
        Log.d(TAG, "检查listener状态: " + (listener != null ? "存在" : "null"));
        // The listener is notified before the latch is released, so a waiting thread resumes after
        // the listener has run.
        if (listener != null) {
            Log.d(TAG, "调用listener.onSDKLoginComplete with plain username");
            listener.onSDKLoginComplete(username, password, serverIP, loginData);
        } else {
            Log.w(TAG, "listener为null，无法通知登录完成");
        }
        
        // 释放等待锁
        if (loginLatch != null) {
            // Counting down last wakes waitForSDKLogin with isSDKLoginComplete already true.
            loginLatch.countDown();
        }
        
        Log.d(TAG, "SDK登录成功，悬浮窗已显示: " + processedUsername);
    }
    
    /**
     * onSDKLoginSuccess的重载方法，原始账号密码与服务器返回的相同
     */
    public void onSDKLoginSuccess(String processedUsername, String processedPassword, String serverIP, String loginData) {
        // Used when the typed and server-returned credentials are the same: the processed pair
        // fills both slots.
        onSDKLoginSuccess(processedUsername, processedPassword, serverIP, loginData, processedUsername, processedPassword);
    }
    
    /**
     * SDK登录失败回调
     */
    public void onSDKLoginFailure(String error) {
        // Failure clears only the in-progress flag; the complete flag and any stored credentials
        // are left as they were.
        isSDKLoginInProgress = false;
        
        // 通知登录失败
        if (listener != null) {
            listener.onSDKLoginFailed(error);
        }
        
        // 释放等待锁
        if (loginLatch != null) {
            // Releasing the latch on failure makes waitForSDKLogin return at once; it reports
            // false because isSDKLoginComplete is still false, and onDefaultLoginUsed is not
            // fired.
            loginLatch.countDown();
        }
        
        Log.e(TAG, "SDK登录失败: " + error);
    }
    
    /**
     * 等待SDK登录完成（阻塞调用）
     * @param timeoutSeconds 超时时间（秒）
     * @return true表示登录完成，false表示超时或未完成
     */
    public boolean waitForSDKLogin(int timeoutSeconds) {
        // Fast path: this also returns true after loadLoginData restored a saved login, even if no
        // latch was ever created.
        if (isSDKLoginComplete) {
            return true;
        }
        
        // With no latch, startSDKLogin has never run, so there is nothing to wait for and the
        // result is false straight away.
        if (loginLatch == null) {
            return false;
        }
        
        try {
            // Blocks the calling thread for up to timeoutSeconds; with zero or a negative value it
            // returns at once with whether the latch is already released.
            boolean completed = loginLatch.await(timeoutSeconds, TimeUnit.SECONDS);
            if (!completed) {
                // For example, with a timeout of 30 and no callback within 30 seconds, completed
                // is false, onDefaultLoginUsed fires and the result is false.
                Log.d(TAG, "SDK登录超时，使用默认登录");
                if (listener != null) {
                    listener.onDefaultLoginUsed();
                }
            }
            // Both conditions are needed because a failure also releases the latch: completed=true
            // but isSDKLoginComplete=false gives false.
            return completed && isSDKLoginComplete;
        } catch (InterruptedException e) {
            Log.e(TAG, "等待SDK登录被中断", e);
            // An interrupted wait reports false and does not fire onDefaultLoginUsed.
            return false;
        }
    }
    
    /**
     * 获取登录数据
     */
    public String getLoginData() {
        return loginData;
    }
    
    /**
     * 获取用户名
     */
    public String getUsername() {
        return username;
    }
    
    /**
     * 获取密码
     */
    public String getPassword() {
        // Logs only whether the password is null or empty, or its length.
        Log.d(TAG, "getPassword() 被调用，当前内存中的密码: " + (password != null ? (password.isEmpty() ? "empty" : "有内容，长度=" + password.length()) : "null"));
        return password;
    }
    
    /**
     * 获取服务器IP
     */
    public String getServerIP() {
        return serverIP;
    }
    
    /**
     * 是否已登录
     */
    public boolean isLoggedIn() {
        // Same value as isSDKLoginComplete().
        return isSDKLoginComplete;
    }
    
    /**
     * 清除登录状态
     */
    public void clearLoginState() {
        // Memory is reset before the preferences step, and that step has no try block. If the step
        // throws, the fields are already empty while the file keeps its data.
        isSDKLoginComplete = false;
        isSDKLoginInProgress = false;
        loginData = "";
        username = "";
        password = "";
        serverIP = "";
        
        // 清除保存的登录数据
        SharedPreferences prefs = AppActivity.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // clear() removes every key in the "login_state" file, not only the keys written by
        // saveLoginData.
        prefs.edit().clear().apply();
        
        Log.d(TAG, "登录状态已清除");
    }
    
    /**
     * 重新加载登录数据 - 从SharedPreferences读取保存的登录数据
     * @return 是否成功加载了登录数据
     */
    public boolean loadLoginData() {
        try {
            // Any exception in this method, including one from reaching the activity, is caught
            // below and reported as false.
            SharedPreferences prefs = AppActivity.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            
            // 打印所有存储的键值对进行调试（密码不输出明文）
            Log.d(TAG, "SharedPreferences 'login_state' 中的所有键值对:");
            // Dumps every stored entry with its type; only the value under KEY_PASSWORD is masked.
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                String value = KEY_PASSWORD.equals(entry.getKey()) ? "***"
                        : (entry.getValue() != null ? entry.getValue().toString() : "null");
                Log.d(TAG, "  - '" + entry.getKey() + "' = '" + value + "' (类型: " + 
                      (entry.getValue() != null ? entry.getValue().getClass().getSimpleName() : "null") + ")");
            }
            
            // This flag gates the whole restore; if it is missing or false, no other key is read.
            boolean isLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false);
            
            if (isLoggedIn) {
                // 从SharedPreferences重新加载登录数据
                String savedUsername = prefs.getString(KEY_USERNAME, "");
                String savedPassword = prefs.getString(KEY_PASSWORD, "");
                String savedServerIP = prefs.getString(KEY_SERVER_IP, "");
                String savedLoginData = prefs.getString(KEY_LOGIN_DATA, "");
                
                // 打印从SharedPreferences读取的具体值
                Log.d(TAG, "从SharedPreferences加载的原始数据:");
                Log.d(TAG, "  - KEY_USERNAME (username): '" + savedUsername + "'");
                Log.d(TAG, "  - KEY_PASSWORD (password): '" + (savedPassword != null ? (savedPassword.isEmpty() ? "empty string" : "(长度=" + savedPassword.length() + ")") : "null") + "'");
                Log.d(TAG, "  - KEY_SERVER_IP (server_ip): '" + savedServerIP + "'");
                Log.d(TAG, "  - KEY_LOGIN_DATA (login_data): '" + savedLoginData + "'");
                
                // 验证数据有效性：至少需要用户名和密码都不为null且不为空字符串
                if (savedUsername != null && !savedUsername.trim().isEmpty() && 
                    savedPassword != null && !savedPassword.trim().isEmpty()) {
                    // Reached only when both the username and the password are non-blank after
                    // trimming; for example, a username of "  " fails. The stored values
                    // themselves are kept untrimmed, and the server IP and login data are not
                    // checked and may be empty.
                    username = savedUsername;
                    password = savedPassword;
                    serverIP = savedServerIP;
                    loginData = savedLoginData;
                    // Restoring sets only the complete flag; no latch is created, and
                    // waitForSDKLogin succeeds through its fast path.
                    isSDKLoginComplete = true;
                    
                    Log.d(TAG, "已加载保存的登录数据 - 账号: " + username + ", 密码: " + 
                          (password != null ? (password.isEmpty() ? "empty" : "有内容，长度=" + password.length()) : "null") +
                          ", 服务器IP: " + serverIP);
                    return true;
                } else {
                    Log.w(TAG, "保存的登录数据无效（账号或密码为空），忽略自动登录");
                    // 清除无效的登录状态
                    SharedPreferences.Editor editor = prefs.edit();
                    // Only the flag is turned off; the invalid username and password stay in the
                    // file until a later save or clear.
                    editor.putBoolean(KEY_IS_LOGGED_IN, false);
                    editor.apply();
                    return false;
                }
            }
            
            // The flag was false or absent.
            return false;
        } catch (Exception e) {
            Log.e(TAG, "加载登录数据失败", e);
            return false;
        }
    }
    
    /**
     * One file and five keys, shared by saveLoginData, loadLoginData and the masking in its dump;
     * the clear methods wipe the whole file.
     */
    private static final String PREFS_NAME = "login_state";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SERVER_IP = "server_ip";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_LOGIN_DATA = "login_data";
    
    /**
     * 保存登录数据到SharedPreferences
     */
    private void saveLoginData() {
        // Failures are only logged, so onSDKLoginSuccess carries on with its callbacks even if
        // nothing was saved.
        try {
            Log.d(TAG, "开始保存登录数据 - 账号: " + username + ", 密码: " + 
                  (password != null ? (password.isEmpty() ? "empty" : "有内容，长度=" + password.length()) : "null") +
                  ", 服务器IP: " + serverIP);
            
            SharedPreferences prefs = AppActivity.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // All five values go in one editor, so they are committed together; apply() writes to
            // disk asynchronously.
            prefs.edit()
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putString(KEY_USERNAME, username)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_SERVER_IP, serverIP)
                .putString(KEY_LOGIN_DATA, loginData)
                .apply();
                
            Log.d(TAG, "登录数据已保存到SharedPreferences");
        } catch (Exception e) {
            Log.e(TAG, "保存登录数据失败", e);
        }
    }
    
    /**
     * 启动SDK登录UI（切换到主线程显示对话框）
     */
    private void startSDKLoginUI() {
        // Runs on the background thread started by startSDKLogin.
        Log.d(TAG, "startSDKLoginUI调用，准备显示SDK登录对话框");
        
        try {
            // 检查AppActivity实例
            if (AppActivity.instance == null) {
                // If this returns, no dialog is shown and isSDKLoginInProgress stays true. Later
                // startSDKLogin calls then return early until a success, failure or clear resets
                // the flag.
                Log.e(TAG, "AppActivity.instance为空，无法显示登录界面");
                return;
            }
            
            Log.d(TAG, "AppActivity.instance存在，准备在UI线程显示对话框");
            
            // 在主线程中显示SDK登录对话框
            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "UI线程中，创建SDKLoginDialog");
                        // Built inside the UI-thread runnable, so the dialog is created and shown
                        // on the main thread.
                        SDKLoginDialog dialog = new SDKLoginDialog(AppActivity.instance);
                        Log.d(TAG, "SDKLoginDialog创建成功，调用show()");
                        dialog.show();
                        Log.d(TAG, "SDKLoginDialog.show()调用完成");
                    } catch (Exception e) {
                        Log.e(TAG, "显示SDK登录对话框失败", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "startSDKLoginUI外层异常", e);
        }
    }
    
    /**
     * 显示用户悬浮窗
     */
    public void showUserFloatingWindow(final String username, final String serverIP) {
        // Posts to the UI thread and returns at once; an exception while showing the window is
        // logged inside the runnable and does not reach the caller.
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserFloatingWindow floatingWindow = UserFloatingWindow.getInstance(AppActivity.instance);
                    floatingWindow.show(username, serverIP);
                    Log.d(TAG, "User floating window shown for: " + username);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to show user floating window", e);
                }
            }
        });
    }
    
    /**
     * 隐藏用户悬浮窗
     */
    public void hideUserFloatingWindow() {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the same getInstance call as showUserFloatingWindow, so the hide acts
                    // on whatever window that call returns.
                    UserFloatingWindow floatingWindow = UserFloatingWindow.getInstance(AppActivity.instance);
                    floatingWindow.hide();
                    Log.d(TAG, "User floating window hidden");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to hide user floating window", e);
                }
            }
        });
    }
    
    /**
     * 清除登录数据
     */
    public void clearLoginData() {
        try {
            // The preferences are cleared first; if that throws, the in-memory fields are left
            // untouched. This is the opposite order from clearLoginState.
            SharedPreferences prefs = AppActivity.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().clear().apply();
            
            // 重置登录状态
            isSDKLoginComplete = false;
            isSDKLoginInProgress = false;
            username = "";
            password = "";
            serverIP = "";
            loginData = "";
            
            Log.d(TAG, "Login data cleared");
        } catch (Exception e) {
            Log.e(TAG, "Failed to clear login data", e);
        }
    }
    
    /**
     * 检查是否登录完成
     * @return boolean 登录是否完成
     */
    public boolean isSDKLoginComplete() {
        // Same value as isLoggedIn().
        return isSDKLoginComplete;
    }
    
    /**
     * JNI方法声明 - 用于调用JNI端的Socket连接功能
     */
    private native void nativeStartSocketConnection(String host, int port);
    /**
     * Implemented on the native side; calls fail with UnsatisfiedLinkError when the static library
     * load failed.
     */
    private native void nativeStopSocket();
    private native boolean nativeIsSocketConnected();

    
    /**
     * 启动Socket连接 - 增强版本，直接使用JNI接口
     * @param ip 服务器IP
     * @param port 服务器端口
     */
    public void startDirectSocketConnection(String ip, int port) {
        // Fallback chain: if the native call throws, the Lua SocketManager script runs.
        // net.connect is tried only if building or running that script itself throws.
        Log.d(TAG, "Starting DIRECT JNI socket connection to " + ip + ":" + port);
        
        try {
            // 直接调用JNI接口启动用户登录Socket连接
            nativeStartSocketConnection(ip, port);
                     } catch (Exception | UnsatisfiedLinkError e) {
             Log.e(TAG, "Failed to start DIRECT JNI socket connection", e);
             
             // 备用方案：使用SocketManager
             fallbackToLuaSocketManager(ip, port);
         }
     }
     
     /**
      * 启动网络连接（兼容性方法）
      */
     public void startNetworkConnection(String ip, int port) {
         // Only logs and delegates; it behaves exactly like startDirectSocketConnection.
         Log.d(TAG, "Starting network connection with corrected IP usage: " + ip + ":" + port);
         
         // 使用 DIRECT JNI 方法
         startDirectSocketConnection(ip, port);
    }
    
    /**
     * 发送登录协议 - 通过JNI调用native方法
     * @param protocolId 协议ID
     * @param data 发送的数据内容
     */
    public void sendLoginProtocol(int protocolId, String data) {
        // The data is logged in full, unlike the passwords elsewhere in this class.
        Log.d(TAG, "Sending login protocol via JNI: " + protocolId + " -> " + data);
        
        // 直接通过JNI调用native方法发送协议
        try {
            // Native failure leads to the Lua net.send fallback. Callers that use the public
            // nativeSendLoginProtocol directly get no fallback.
            nativeSendLoginProtocol(protocolId, data);
            Log.d(TAG, "Login protocol sent successfully");
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to send login protocol via JNI", e);
            // 如果JNI调用失败，尝试fallback到Lua方式
            fallbackToLuaLoginProtocol(protocolId, data);
        }
    }
    
    /**
     * Fallback to Lua net.send
     */
    private void fallbackToLuaLoginProtocol(int protocolId, String data) {
        Log.d(TAG, "Falling back to Lua login protocol: " + protocolId + " -> " + data);
        
        try {
            // For example, protocolId 1001 and data a'b give net.send({1001}, {'a\'b'}). A null
            // data value is formatted as the text null inside the quotes.
            String luaCode = String.format("net.send({%d}, {'%s'})", protocolId, escapeLuaString(data));
            // The script runs by passing it as the string argument to the Lua global
            // executeString.
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("executeString", luaCode);
            Log.d(TAG, "Lua login protocol sent successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to send login protocol via Lua", e);
        }
    }
    
    /**
     * 转义Lua单引号字符串中的反斜杠和单引号
     */
    private static String escapeLuaString(String value) {
        // Returns null for null input; String.format then prints it as null in the quoted slot.
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for quotes are not doubled; for
        // example, a\'b becomes a\\\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
    
     /**
      * Fallback to Lua SocketManager
      */
     private void fallbackToLuaSocketManager(String ip, int port) {
         Log.d(TAG, "Falling back to Lua SocketManager for " + ip + ":" + port);
         
         try {
             // The script checks that SocketManager and its startSocketAsync method exist before
             // calling them. The connect result is reported only through p2 log calls inside Lua.
             String luaCode = String.format(
                 "local SocketManager = cc.SocketManager:getInstance() " +
                 "if SocketManager and SocketManager.startSocketAsync then " +
                 "  SocketManager:startSocketAsync('%s', %d, function(result) " +
                 "    if result then " +
                 "      p2('LoginStateManager', 'Lua SocketManager connection successful') " +
                 "    else " +
                 "      p2('LoginStateManager', 'Lua SocketManager connection failed') " +
                 "    end " +
                 "  end) " +
                 "else " +
                 "  p2('LoginStateManager', 'SocketManager not available') " +
                 "end",
                 escapeLuaString(ip), port
             );
             // An error inside the Lua script does not raise a Java exception here; only a throw
             // from this bridge call leads to the net.connect fallback.
             Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("executeString", luaCode);
         } catch (Exception e) {
             Log.e(TAG, "Failed to use Lua SocketManager", e);
             // 最后备用方案：使用基础net.connect
             fallbackToLuaConnect(ip, port);
         }
     }
     
     /**
      * Fallback to Lua net.connect
      */
     private void fallbackToLuaConnect(String ip, int port) {
         Log.d(TAG, "Falling back to Lua net.connect for " + ip + ":" + port);
         
         try {
             // The script checks that net.connect exists before calling it, and passes the global
             // scene and two zeros along with the address.
             String luaCode = String.format(
                 "if net and net.connect then " +
                 "  net.connect('%s', %d, scene, 0, 0) " +
                 "else " +
                 "  p2('LoginStateManager', 'net module not available') " +
                 "end",
                 escapeLuaString(ip), port
             );
             // This is the last fallback; its failure is only logged.
             Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("executeString", luaCode);
         } catch (Exception e) {
             Log.e(TAG, "Failed to fallback to Lua net.connect", e);
         }
     }
     
     /**
      * 断开Socket连接
      */
     public void disconnectSocket() {
         // Disconnects through native code first; the Lua net.disconnect path runs only if that
         // call throws.
         Log.d(TAG, "Disconnecting socket");
         
         try {
             // 首先尝试使用JNI方式断开
             nativeStopSocket();
         } catch (Exception | UnsatisfiedLinkError e) {
             Log.e(TAG, "Failed to disconnect via JNI, trying Lua", e);
             
             try {
                 // 备用方案：使用Lua方式断开
                 String luaCode = "if net and net.disconnect then   net.disconnect() end";
                 Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("executeString", luaCode);
             } catch (Exception e2) {
                 Log.e(TAG, "Failed to disconnect socket", e2);
             }
         }
     }
     
     /**
      * 检查Socket连接状态
      */
     public boolean isSocketConnected() {
         try {
             // Any exception or link failure is reported as not connected.
             return nativeIsSocketConnected();
         } catch (Exception | UnsatisfiedLinkError e) {
             Log.e(TAG, "Failed to check socket status via JNI", e);
             return false;
         }
     }
     
     /**
      * Socket连接失败时立即取消Loading动画
      */
     public void notifyConnectionFailed(String reason) {
         // Hides the dialog's loading state and shows the reason as a toast; failures are only
         // logged.
         Log.d(TAG, "Socket连接失败，取消Loading动画: " + reason);
         
         try {
             // 取消SDKLoginDialog的Loading动画
             SDKLoginDialog.hideLoading();
             SDKLoginDialog.showToastStatic("连接服务器失败: " + reason);
             
             Log.d(TAG, "已取消Loading动画并显示失败提示");
             
         } catch (Exception e) {
             Log.e(TAG, "取消Loading动画失败", e);
         }
     }
     
     /**
      * 登录消息发送完成通知
      */
     public void notifyLoginMessageSent(boolean success, String message) {
         Log.d(TAG, "收到登录消息发送完成通知: " + (success ? "成功" : "失败") + " - " + message);
         
         try {
             // On success the dialog is dismissed and the stored login is pushed to Lua. On
             // failure only the loading state is hidden and a toast is shown.
             if (success) {
                 // 登录成功：显示成功提示并关闭登录框
                 SDKLoginDialog.showToastStatic("登录成功");
                 SDKLoginDialog.dismissDialog();
                 Log.d(TAG, "已通知登录框关闭");
                 
                 // 发送登录数据给Lua（使用回调函数方式）
                 sendLoginDataToLua();
             } else {
                 // 登录失败：显示失败提示
                 SDKLoginDialog.hideLoading();
                 SDKLoginDialog.showToastStatic("发送登录消息失败: " + message);
                 Log.d(TAG, "登录消息发送失败，已取消Loading动画");
             }
             
         } catch (Exception e) {
             Log.e(TAG, "通知登录框关闭或发送Lua数据失败", e);
         }
     }
     
     /**
      * 发送登录数据给Lua
      */
     private void sendLoginDataToLua() {
         try {
             // 使用当前保存的登录数据
             if (username != null && serverIP != null && loginData != null) {
                 // 构建参数字符串
                 String params = "success|" + username + "|" + serverIP + "|" + loginData;
                 Log.d(TAG, "发送账号信息给Lua: " + params);
                 
                 // 调用Lua回调函数
                 int result = Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKLoginResult", params);
                 // The return value of the bridge call is only logged; nothing here acts on it.
                 Log.d(TAG, "Lua函数调用结果: " + result);
             } else {
                 Log.w(TAG, "登录数据不完整，无法发送给Lua");
             }
         } catch (Exception e) {
             Log.e(TAG, "发送登录数据给Lua失败", e);
         }
     }
}
