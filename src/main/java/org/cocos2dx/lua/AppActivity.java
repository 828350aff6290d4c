package org.cocos2dx.lua;

import android.os.Bundle;
import android.util.Log;

import com.quavovel.mir.Mir2;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * 游戏主Activity
 * 启动时设置Mir2的Context，并接收LoginStateManager的登录状态
 */
public class AppActivity extends Cocos2dxActivity implements LoginStateManager.LoginStateListener {
    private static final String TAG = "AppActivity";
    public static AppActivity instance;

    public static AppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Mir2.setContext(this);
        LoginStateManager.getInstance().setLoginStateListener(this);
    }

    /**
     * 在GL线程中调用Lua全局函数
     */
    public static void callLuaFunction(final String name, final String value) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(name, value);
            }
        });
    }

    public static native void nativeCallLuaGlobalFunction(String name, String value);

    @Override
    public void onSDKLoginStarted() {
        Log.d(TAG, "SDK登录开始");
    }

    @Override
    public void onSDKLoginComplete(String username, String password, String serverIP, String loginData) {
        Log.d(TAG, "SDK登录完成: " + username);
    }

    @Override
    public void onSDKLoginFailed(String error) {
        Mir2.onSDKLoginFailed(error);
    }

    @Override
    public void onDefaultLoginUsed() {
        Mir2.onDefaultLogin();
    }
}
