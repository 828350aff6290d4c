/*
 * Sets up the game's main activity and wires its callbacks. On creation it publishes itself as the
 * static instance, hands itself to Mir2 as context, subscribes to LoginStateManager's login state
 * and starts an update check. Update callbacks drive one UpdateDialog: an offered update keeps its
 * download URL and shows a dialog whose confirm action starts the download, progress fills the
 * progress dialog, and a download error offers a retry through the same download method. SDK login
 * failure and default login go on to Mir2; the other callbacks only log.
 */
package org.cocos2dx.lua;

import android.os.Bundle;
import android.util.Log;

import com.quavovel.mir.Mir2;
import com.quavovel.mir.UpdateChecker;
import com.quavovel.mir.UpdateDialog;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * 游戏主Activity
 * 启动时设置Mir2的Context并检查更新，接收LoginStateManager的登录状态
 */
public class AppActivity extends Cocos2dxActivity
        implements LoginStateManager.LoginStateListener, UpdateChecker.UpdateListener {
    private static final String TAG = "AppActivity";
    /**
     * Null until onCreate runs; tests check that getInstance returns the started activity.
     */
    public static AppActivity instance;
    private UpdateChecker updateChecker;
    private UpdateDialog updateDialog;
    private String downloadUrl;

    public static AppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set right after super.onCreate, so anything that reads the instance from here on sees
        // this activity.
        instance = this;
        Mir2.setContext(this);
        LoginStateManager.getInstance().setLoginStateListener(this);

        // The dialog and the listener exist before checkUpdate runs, so no update callback can
        // arrive before onUpdateAvailable or the progress callbacks have a dialog to use.
        updateDialog = new UpdateDialog(this);
        updateChecker = new UpdateChecker(this);
        updateChecker.setUpdateListener(this);
        updateChecker.checkUpdate();
    }

    @Override
    protected void onDestroy() {
        // The checker is cleaned up before the activity's own teardown in super.onDestroy.
        updateChecker.cleanup();
        super.onDestroy();
    }

    /**
     * 在GL线程中调用Lua全局函数
     */
    public static void callLuaFunction(final String name, final String value) {
        // Lua is reached only from the GL thread, so the call is queued there and this method
        // returns before Lua has seen the value.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(name, value);
            }
        });
    }

    public static native void nativeCallLuaGlobalFunction(String name, String value);

    @Override
    public void onUpdateAvailable(String versionName, int versionCode, String updateInfo, String downloadUrl, boolean forceUpdate) {
        // Kept in a field because downloadUpdate takes no arguments and also serves as the retry
        // action after a download error.
        this.downloadUrl = downloadUrl;
        updateDialog.showUpdateDialog(versionName, updateInfo, forceUpdate, this::downloadUpdate, null);
    }

    /**
     * 版本文件不提供MD5，下载后只校验包名和签名
     */
    private void downloadUpdate() {
        updateDialog.showDownloadProgressDialog();
        updateChecker.downloadApk(downloadUrl, null);
    }

    @Override
    public void onNoUpdate() {
        Log.d(TAG, "当前已是最新版本");
    }

    @Override
    public void onCheckError(String error) {
        Log.e(TAG, "检查更新失败: " + error);
    }

    @Override
    public void onCheckStart() {
        Log.d(TAG, "开始检查更新");
    }

    @Override
    public void onDownloadProgress(int progress) {
        updateDialog.updateProgress(progress);
    }

    @Override
    public void onDownloadComplete(File file) {
        updateDialog.dismiss();
    }

    @Override
    public void onDownloadError(String error) {
        updateDialog.dismiss();
        // The error dialog's retry runs downloadUpdate again, which reuses the URL stored by
        // onUpdateAvailable.
        updateDialog.showErrorDialog(error, this::downloadUpdate);
    }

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
