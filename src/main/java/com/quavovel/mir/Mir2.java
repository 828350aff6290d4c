/*
 * Static bridge that lets Lua scripts reach Android features: asset listing and lookup, battery
 * level, keyboard height, toasts, loading a native library, and the SDK login flow. Most methods
 * depend on sContext, which setContext must store first; until then they log and return a fallback
 * such as "", -1, 0 or false. Login calls are forwarded to the LoginStateManager singleton. Login
 * outcomes go back to Lua as strings passed to global functions (onSDKLoginResult,
 * onPhonePermissionResult) or to one-shot callback ids that are released after one call. Keyboard
 * height is shared state: onKeyboardShow and onKeyboardHide record it, and getKeyboardHeight reads
 * it or estimates a value.
 */
package com.quavovel.mir;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.LoginStateManager;

public class Mir2{
	private static final String TAG = "Mir2";
	
	// Android Context 引用（需要在应用启动时设置）
	private static Context sContext;
	
	// 键盘高度监听状态
	private static boolean keyboardHeightListening = false;
	/**
	 * Zero means no height is recorded. getCurrentKeyboardHeight uses this value only when it is
	 * above zero, so a zero or negative value makes it fall back to the density estimate.
	 */
	private static int lastKeyboardHeight = 0;
	
	/**
	 * 设置Android Context
	 * 应该在应用启动时调用
	 * @param context Android Context
	 */
	public static void setContext(Context context) {
		// The context is stored before the SDK is initialised, so it is already set if init calls
		// back into this class.
		sContext = context;
		// 初始化MirAccountSDK
		MirAccountSDK.init(context, null);
	}
	
	/**
	 * 显示SDK登录界面 - Lua调用
	 */
	public static void showSDKLogin() {
		Log.d(TAG, "Lua请求显示SDK登录界面");
		
		// Returns before touching LoginStateManager, so without a context nothing is started and
		// Lua gets no result.
		if (sContext == null) {
			Log.e(TAG, "Context为空，无法显示登录界面");
			return;
		}
		
		try {
			// 通过LoginStateManager启动SDK登录界面
			LoginStateManager loginManager = LoginStateManager.getInstance();
			loginManager.startSDKLogin();
			Log.d(TAG, "通过LoginStateManager启动SDK登录界面");
		} catch (Exception e) {
			Log.e(TAG, "显示SDK登录界面失败", e);
		}
	}
	
	/**
	 * 检查保存的登录数据 - Lua调用
	 * @return 格式: "true|username|password|serverIP|loginData" 或 "false"
	 */
	public static String checkSavedLoginData() {
		Log.d(TAG, "Lua请求检查保存的登录数据");
		
		try {
			LoginStateManager loginManager = LoginStateManager.getInstance();
			// Only a successful load builds the pipe-joined record. Java string concatenation
			// turns any null field into the text "null" rather than an empty field.
			if (loginManager.loadLoginData()) {
				String username = loginManager.getUsername();
				String password = loginManager.getPassword();
				String serverIP = loginManager.getServerIP();
				String loginData = loginManager.getLoginData();
				
				String result = "true|" + username + "|" + password + "|" + serverIP + "|" + loginData;
				Log.d(TAG, "找到保存的登录数据: " + username);
				return result;
			}
		} catch (Exception e) {
			Log.e(TAG, "检查保存的登录数据失败", e);
		}
		
		Log.d(TAG, "没有保存的登录数据");
		// Reached both when no data was saved and when loading threw, so Lua sees "false" in
		// either case.
		return "false";
	}
	
	/**
	 * 获取assets目录下指定路径的文件列表
	 * @param path assets下的目录路径，空字符串表示根目录
	 * @return 文件列表字符串，用逗号分隔
	 */
	public static String getFileList(String path) {
		if (sContext == null) {
			Log.e(TAG, "Context is null, cannot get file list");
			return "";
		}
		
		try {
			AssetManager assetManager = sContext.getAssets();
			// Lists only the direct entries of that asset directory, not subdirectories; an empty
			// path means the assets root.
			String[] fileList = assetManager.list(path);
			
			// An empty listing and the IOException branches both return "", so a caller cannot
			// tell an empty directory from a failure.
			if (fileList == null || fileList.length == 0) {
				Log.d(TAG, "No files found in path: " + path);
				return "";
			}
			
			// 将文件列表用逗号连接成字符串
			StringBuilder result = new StringBuilder();
			// Joins names with a comma and no trailing separator, for example ["a.lua","b"]
			// becomes "a.lua,b".
			for (int i = 0; i < fileList.length; i++) {
				if (i > 0) {
					result.append(",");
				}
				result.append(fileList[i]);
			}
			
			String fileListStr = result.toString();
			Log.d(TAG, "getFileList(" + path + ") = " + fileListStr);
			return fileListStr;
		} catch (IOException e) {
			Log.e(TAG, "Error getting file list for path: " + path, e);
			return "";
		} catch (Exception e) {
			Log.e(TAG, "Unexpected error getting file list for path: " + path, e);
			return "";
		}
	}
	
	/**
	 * 启动网络连接监听
	 * 注意：仅作为占位方法，只输出日志
	 */
	public static void startFilterConnectivityAction() {
		if (sContext == null) {
			Log.e(TAG, "Context is null, cannot start connectivity filter");
			return;
		}
		
		try {
			Log.d(TAG, "startFilterConnectivityAction called");
		} catch (Exception e) {
			Log.e(TAG, "Error starting connectivity filter", e);
		}
	}
	
	/**
	 * 启动电池状态监听
	 * 注意：仅作为占位方法，只输出日志
	 */
	public static void startFilterBatteryAction() {
		if (sContext == null) {
			Log.e(TAG, "Context is null, cannot start battery filter");
			return;
		}
		
		try {
			Log.d(TAG, "startFilterBatteryAction called");
		} catch (Exception e) {
			Log.e(TAG, "Error starting battery filter", e);
		}
	}
	
	/**
	 * 获取当前电池电量
	 * @return 电量百分比（0-100），Context为空时返回-1，无法获取时返回50
	 */
	public static int getBattery() {
		// -1 marks a missing context, while 50 below marks a level that could not be read, so
		// callers can tell the two apart.
		if (sContext == null) {
			Log.e(TAG, "Context is null, cannot get battery level");
			return -1;
		}
		
		try {
			IntentFilter batteryStatusFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// With a null receiver, registerReceiver registers nothing and returns the last sticky
			// ACTION_BATTERY_CHANGED intent, or null if there is none.
			Intent batteryStatus = sContext.registerReceiver(null, batteryStatusFilter);
			
			if (batteryStatus != null) {
				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				
				if (level != -1 && scale != -1) {
					// The float cast avoids integer division; for example, level 37 with scale 50
					// gives 0.74 * 100, which rounds to 74.
					int batteryPercent = Math.round((level / (float) scale) * 100);
					Log.d(TAG, "Battery level: " + batteryPercent + "%");
					return batteryPercent;
				}
			}
			
			// 如果无法获取，返回默认值
			Log.w(TAG, "Could not determine battery level");
			return 50; // 返回默认50%
		} catch (Exception e) {
			Log.e(TAG, "Error getting battery level", e);
			return 50; // 异常时返回默认值
		}
	}
	
	/**
	 * 检查assets目录下指定文件是否可以打开
	 * @param path assets下的文件路径
	 * @return 文件是否存在且可以打开
	 */
	public static boolean fileExists(String path) {
		if (sContext == null) {
			return false;
		}
		
		try {
			AssetManager assetManager = sContext.getAssets();
			// The stream is opened only to test that the path exists and is closed at once. Any
			// IOException counts as absent, but other exceptions are not caught here and reach the
			// caller.
			assetManager.open(path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * 加载ycMap动态库
	 * @return 是否成功加载
	 */
	public static boolean loadYcMapLibrary() {
		try {
			System.loadLibrary("cocos2dlua_ycmap");
			Log.d(TAG, "ycMap library loaded successfully");
			return true;
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Failed to load ycMap library", e);
			return false;
		}
	}
	
	/**
	 * 检查ycMap是否已正确初始化
	 * @return ycMap是否可用
	 */
	public static boolean initYcMap() {
		// The result depends only on whether the native library loads; no object is created on the
		// Java side.
		if (!loadYcMapLibrary()) {
			return false;
		}
		
		// 注意：ycMap通过C++层动态加载，这里不直接创建实例
		Log.d(TAG, "ycMap initialized successfully, dynamic bridge available");
		return true;
	}
	
	/**
	 * 创建ycMap实例（ycMap应通过C++动态加载创建）
	 * @return 始终返回0
	 */
	public static long createYcMap() {
		Log.w(TAG, "createYcMap() called - ycMap should be created through C++ dynamic loading");
		return 0;
	}
	
	/**
	 * 获取键盘高度（像素）
	 * @param callbackId Lua回调函数ID，用于返回键盘高度
	 */
	public static void getKeyboardHeight(int callbackId) {
		if (sContext == null) {
			Log.e(TAG, "Context is null, cannot get keyboard height");
			return;
		}
		
		// Sets the flag that isListeningKeyboardHeight reports; nothing else here reads it. The
		// height is then passed at once to the Lua callback, and the callback id is released after
		// that single call, so Lua must pass a new function each time.
		keyboardHeightListening = true;
		
		// 立即获取当前键盘高度
		int currentHeight = getCurrentKeyboardHeight();
		
		// 通过callbackId直接调用Lua回调函数
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, String.valueOf(currentHeight));
		
		// 清理callbackId
		Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackId);
		
		Log.d(TAG, "Keyboard height: " + currentHeight);
	}
	
	/**
	 * 取消键盘高度监听
	 */
	public static void cancelGetKeyboardHeight() {
		// Only clears the flag and leaves lastKeyboardHeight unchanged.
		keyboardHeightListening = false;
		
		Log.d(TAG, "Keyboard height listening cancelled");
	}
	
	/**
	 * 获取当前键盘高度
	 * @return 记录的键盘高度，未记录时返回估算值（像素），Context为空时返回0
	 */
	private static int getCurrentKeyboardHeight() {
		if (sContext == null) {
			return 0;
		}
		
		// 如果已经记录了键盘高度，直接返回
		if (lastKeyboardHeight > 0) {
			// A height recorded by onKeyboardShow always takes precedence over the estimate below.
			return lastKeyboardHeight;
		}
		
		// 获取屏幕尺寸信息
		android.util.DisplayMetrics displayMetrics = sContext.getResources().getDisplayMetrics();
		float density = displayMetrics.density;
		int screenHeight = displayMetrics.heightPixels;
		
		// 根据屏幕密度和分辨率估算键盘高度
		// 这是一个经验公式，实际应用中可能需要根据具体设备调整
		int estimatedHeight;
		// Density tiers choose a base in dp that is scaled to pixels. For example, density 2.75
		// falls in the third tier and gives (int)(300 * 2.75) = 825; density 3.5 gives 320 * 3.5 =
		// 1120.
		if (density <= 1.0f) {
			// 低密度屏幕
			estimatedHeight = (int)(240 * density);
		} else if (density <= 1.5f) {
			// 中等密度屏幕
			estimatedHeight = (int)(260 * density);
		} else if (density <= 2.0f) {
			// 高密度屏幕
			estimatedHeight = (int)(280 * density);
		} else if (density <= 3.0f) {
			// 超高密度屏幕
			estimatedHeight = (int)(300 * density);
		} else {
			// 超超高密度屏幕
			estimatedHeight = (int)(320 * density);
		}
		
		// 估算高度不超过屏幕高度的40%
		if (estimatedHeight > screenHeight * 0.4f) {
			// Caps the estimate at 40% of screen height, truncated. On a 1920-pixel screen the
			// 1120 estimate becomes 768, while 825 on a 2340-pixel screen stays under the 936 cap.
			estimatedHeight = (int)(screenHeight * 0.4f);
		}
		
		Log.d(TAG, String.format("Estimated keyboard height: %d (density: %.1f, screen: %d)", 
			estimatedHeight, density, screenHeight));
		
		return estimatedHeight;
	}
	
	/**
	 * 检查是否正在监听键盘高度
	 * @return 是否正在监听
	 */
	public static boolean isListeningKeyboardHeight() {
		return keyboardHeightListening;
	}
	
	/**
	 * 获取最后记录的键盘高度
	 * @return 键盘高度（像素）
	 */
	public static int getLastKeyboardHeight() {
		return lastKeyboardHeight;
	}
	
	/**
	 * 设置键盘显示状态（由外部调用）
	 * @param height 键盘高度
	 */
	public static void onKeyboardShow(int height) {
		Log.d(TAG, "Keyboard show with height: " + height);
		// The height is stored unchecked; a value of zero or below is treated later as not
		// recorded.
		lastKeyboardHeight = height;
	}
	
	/**
	 * 设置键盘隐藏状态（由外部调用）
	 */
	public static void onKeyboardHide() {
		Log.d(TAG, "Keyboard hide");
		// Resetting to zero makes the next getKeyboardHeight return the estimate again.
		lastKeyboardHeight = 0;
	}
	
    // ================= SDK登录相关方法 =================
    // 同步方法 - Lua直接调用
    public static String getPhoneNumber() {
        return MirAccountSDK.getPhoneNumber();
    }
    
    // 异步方法 - 结果通过Lua回调返回
    public static void requestPhonePermission() {
        // All three outcomes call the Lua global onPhonePermissionResult with one string:
        // "granted:" plus the number, "denied", or "error:" plus the message.
        MirAccountSDK.requestPhonePermission(new MirAccountSDK.PhonePermissionCallback() {
            @Override
            public void onPermissionGranted(String phone) {
                Log.d(TAG, "Phone permission granted, number: " + phone);
                // 通过Lua全局函数回调
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onPhonePermissionResult", "granted:" + phone);
            }
            
            @Override
            public void onPermissionDenied() {
                Log.d(TAG, "Phone permission denied");
                // 通过Lua全局函数回调
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onPhonePermissionResult", "denied");
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "Phone permission error: " + error);
                // 通过Lua全局函数回调
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onPhonePermissionResult", "error:" + error);
            }
        });
    }
    
    // 简化实现：不实际发送短信，直接回调成功
    public static void sendSmsCode(String phone, int luaCallback) {
        // The callback id is used for one call and then released, so it must not be reused from
        // Lua.
        Log.d(TAG, "SMS code sent successfully (simplified)");
        // 通过Lua传入的回调函数返回结果，并释放它
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, "success");
        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
    }
    
    // 手机号注册，委托给LoginStateManager
    public static void registerByPhone(String phone, String smsCode) {
        Log.d(TAG, "Register by phone - delegate to LoginStateManager");
        LoginStateManager loginManager = LoginStateManager.getInstance();
        // The phone number fills the first and fifth arguments and the code fills the second and
        // sixth, with the third and fourth left empty. The other three entry points below pass
        // their own pair the same way.
        loginManager.onSDKLoginSuccess(phone, smsCode, "", "", phone, smsCode);
    }
    
    public static void registerByUsername(String username, String password, String confirmPassword) {
        Log.d(TAG, "Register by username - delegate to LoginStateManager");
        LoginStateManager loginManager = LoginStateManager.getInstance();
        loginManager.onSDKLoginSuccess(username, password, "", "", username, password);
    }
    
    public static void loginByPhone(String phone, String smsCode) {
        Log.d(TAG, "Login by phone - delegate to LoginStateManager");
        LoginStateManager loginManager = LoginStateManager.getInstance();
        loginManager.onSDKLoginSuccess(phone, smsCode, "", "", phone, smsCode);
    }
    
    public static void loginByUsername(String username, String password) {
        Log.d(TAG, "Login by username - delegate to LoginStateManager");
        LoginStateManager loginManager = LoginStateManager.getInstance();
        loginManager.onSDKLoginSuccess(username, password, "", "", username, password);
    }
    
    /**
     * SDK登录成功回调
     * @param username 用户名
     * @param password 密码
     * @param serverIP 服务器IP
     * @param loginData 登录数据
     */
    public static void onSDKLoginSuccess(String username, String password, String serverIP, String loginData) {
        Log.d(TAG, "=== onSDKLoginSuccess 开始 ===");
        Log.d(TAG, "接收到的参数:");
        Log.d(TAG, "  username: " + username);
        Log.d(TAG, "  password: ******");
        Log.d(TAG, "  serverIP: " + serverIP);
        Log.d(TAG, "  loginData: " + loginData);
        
        // 在GL线程中调用Lua全局函数onSDKLoginResult
        String loginResult = "success|" + username + "|" + password + "|" + serverIP + "|" + loginData;
        Log.d(TAG, "调用Lua回调函数 onSDKLoginResult: success|" + username + "|******|" + serverIP + "|" + loginData);
        try {
            // Hops to the UI thread and then to the GL thread so that the Lua call runs on the
            // thread that owns the Lua state. This try block only covers scheduling; an exception
            // thrown later inside the runnables is not caught here.
            org.cocos2dx.lua.AppActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    org.cocos2dx.lib.Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // loginResult is an effectively final local, so the nested runnable
                            // captures it; Lua receives "success|user|pass|ip|data".
                            org.cocos2dx.lua.AppActivity.nativeCallLuaGlobalFunction("onSDKLoginResult", loginResult);
                            Log.d(TAG, "Lua回调已触发");
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "调用Lua回调失败", e);
        }
    }
    
    /**
     * 等待Socket连接完成，然后发送登录消息
     */
    private static void waitForConnectionAndSendLogin(final String username, final String password, final LoginStateManager loginManager) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 100 ms for at most 30 checks, about 3 seconds. For example, if the
                // socket is connected on the third check, the login is posted to the main thread
                // and the thread returns without reporting a failure.
                int maxAttempts = 30; // 最多等待3秒 (30 * 100ms)
                int attempts = 0;
                
                while (attempts < maxAttempts) {
                    try {
                        if (loginManager.isSocketConnected()) {
                            Log.d(TAG, "Socket连接成功，发送登录消息");
                            
                            // 在UI线程中发送登录消息
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    sendLoginMessage(username, password);
                                }
                            });
                            return;
                        }
                        
                        Thread.sleep(100); // 等待100ms
                        attempts++;
                        
                        // Logs progress at 10, 20 and 30 attempts, roughly once per second.
                        if (attempts % 10 == 0) { // 每秒输出一次状态
                            Log.d(TAG, "等待Socket连接完成... (" + attempts + "/" + maxAttempts + ")");
                        }
                        
                    } catch (InterruptedException e) {
                        Log.e(TAG, "等待连接被中断", e);
                        // Leaving the loop falls through to the timeout report below, so an
                        // interrupt or a failed check is reported with the same timeout reason.
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, "检查连接状态失败", e);
                        break;
                    }
                }
                
                Log.e(TAG, "Socket连接超时，无法发送登录消息");
                // 通知连接失败
                notifyConnectionFailed("Socket连接超时");
            }
        }).start();
    }
    
    
    /**
     * 发送登录消息
     */
    private static void sendLoginMessage(String username, String password) {
        try {
            Log.d(TAG, "准备发送登录协议，接收到的明文用户名: " + username);
            
            // 发送 CM_IDPASSWORD 协议
            Log.d(TAG, "发送登录协议 CM_IDPASSWORD(12001)，用户名: " + username);
            // Sends protocol 12001, which the log calls CM_IDPASSWORD, with only the username; the
            // password is not passed to the protocol call.
            LoginStateManager.getInstance().sendLoginProtocol(12001, username);
            Log.d(TAG, "登录协议发送完成");
            
            // 通知登录消息发送成功
            notifyLoginMessageComplete(true, "登录协议发送成功");
        } catch (Exception e) {
            Log.e(TAG, "发送登录协议失败", e);
            // A send failure is reported through the connection-failure path rather than as
            // notifyLoginMessageComplete(false).
            notifyConnectionFailed("发送登录协议异常: " + e.getMessage());
        }
    }
    
    /**
     * 通知连接失败
     */
    private static void notifyConnectionFailed(String reason) {
        Log.d(TAG, "连接失败: " + reason);
        // 通过LoginStateManager处理连接失败
        try {
            // Has its own try block so that a failure while notifying cannot escape into the
            // polling thread or the caller.
            LoginStateManager.getInstance().notifyConnectionFailed(reason);
        } catch (Exception e) {
            Log.e(TAG, "通知连接失败处理失败", e);
        }
    }
    
    /**
     * 通知登录消息发送完成
     */
    private static void notifyLoginMessageComplete(boolean success, String message) {
        Log.d(TAG, "登录消息发送完成: " + (success ? "成功" : "失败") + " - " + message);
        
        // 通知LoginStateManager登录消息已发送
        try {
            LoginStateManager.getInstance().notifyLoginMessageSent(success, message);
        } catch (Exception e) {
            Log.e(TAG, "通知登录消息完成失败", e);
        }
    }
    
    /**
     * 最小化SDK登录对话框：已登录时显示用户悬浮窗
     */
    private static void minimizeSDKDialog() {
        try {
            Log.d(TAG, "minimizeSDKDialog called - 现在使用新的悬浮窗系统");
            LoginStateManager loginManager = LoginStateManager.getInstance();
            // The floating window is shown only after the SDK login is complete, using the stored
            // username and server IP.
            if (loginManager.isSDKLoginComplete()) {
                // 显示用户悬浮窗
                loginManager.showUserFloatingWindow(
                    loginManager.getUsername(), 
                    loginManager.getServerIP()
                );
                Log.d(TAG, "用户悬浮窗已显示");
            } else {
                Log.w(TAG, "没有登录的用户，无法显示悬浮窗");
            }
        } catch (Exception e) {
            Log.e(TAG, "显示用户悬浮窗失败", e);
        }
    }
    
    /**
     * SDK登录失败回调
     * @param errorMsg 错误信息
     */
    public static void onSDKLoginFailed(String errorMsg) {
        Log.d(TAG, "SDK登录失败: " + errorMsg);
        try {
            // 通过Lua全局函数回调
            String result = "error|" + errorMsg;
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKLoginResult", result);
            Log.d(TAG, "成功传递登录失败消息给Lua: " + result);
        } catch (Exception e) {
            Log.e(TAG, "传递登录失败消息给Lua失败", e);
        }
    }
    
    /**
     * SDK登录取消回调 - 用户点击取消按钮
     */
    public static void onSDKLoginCanceled() {
        Log.d(TAG, "用户取消SDK登录");
        // Sends the bare string "cancel" with no payload.
        try {
            // 通过Lua全局函数回调
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKLoginResult", "cancel");
            Log.d(TAG, "成功传递登录取消消息给Lua");
        } catch (Exception e) {
            Log.e(TAG, "传递登录取消消息给Lua失败", e);
        }
    }
    
    /**
     * 使用默认登录方式
     */
    public static void onDefaultLogin() {
        Log.d(TAG, "使用默认登录");
        // Sends the bare string "default", which tells Lua to use its own login path.
        try {
            // 通过Lua全局函数回调
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKLoginResult", "default");
            Log.d(TAG, "成功传递默认登录消息给Lua");
        } catch (Exception e) {
            Log.e(TAG, "传递默认登录消息给Lua失败", e);
        }
    }
    
    // ================= Toast显示功能 =================
    
    /**
     * 显示Toast消息 - 使用短时长
     * @param message 要显示的消息内容
     */
    public static void showToast(String message) {
        // Passes Toast.LENGTH_SHORT; because the two-argument overload maps only 1 to long,
        // anything else, including this value, shows a short toast.
        showToast(message, Toast.LENGTH_SHORT);
    }
    
    /**
     * 显示Toast消息 - 可指定时长
     * @param message 要显示的消息内容
     * @param duration 显示时长 (1=LONG, 其他=SHORT)
     */
    public static void showToast(final String message, final int duration) {
        if (sContext == null) {
            Log.e(TAG, "Context is null, cannot show toast");
            return;
        }
        
        // Null or empty messages are rejected before anything is posted, so no empty toast is
        // queued.
        if (message == null || message.isEmpty()) {
            Log.w(TAG, "Toast message is empty");
            return;
        }
        
        // 确保在主线程中显示Toast
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Toast must be shown on a looper thread, so the work is posted to the main looper.
        // message and duration are final so the runnable can capture them, and sContext is read
        // when the runnable runs, not when it is posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only 1 selects long; since Toast.LENGTH_LONG is 1, Java callers passing that
                    // constant also get a long toast.
                    int toastLength = (duration == 1) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                    Toast.makeText(sContext, message, toastLength).show();
                    Log.d(TAG, "Toast显示成功: " + message);
                } catch (Exception e) {
                    Log.e(TAG, "显示Toast失败", e);
                }
            }
        });
    }
}
