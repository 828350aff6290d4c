/*
 * Tests the platform calls Lua makes through LuaJavaBridge. Setup starts AppActivity and registers
 * Lua function 7 as the listener, then drains its onInit push, so each test starts with nothing
 * pending for Lua. call() sends one JSON request and returns what reached Lua once the GL thread
 * has caught up. The remaining tests inspect dialogs, toasts, Intents and shadowed system services
 * instead of Lua output.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private AppActivity activity;

    @Before
    public void startApp() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The onInit push caused by registering is captured and thrown away here, so it never
        // shows up in a test's own capture.
        try (LuaOutput lua = new LuaOutput()) {
            LuaJavaBridge.setPlatfromListener(7);
            lua.afterGLThread();
        }
    }

    /** What reaches Lua function 7 for one platform call. */
    private static String call(String json) throws Exception {
        // A fresh capture per request means the result holds only what this one request sent, and
        // System.out is restored even if the call throws.
        try (LuaOutput lua = new LuaOutput()) {
            LuaJavaBridge.callPlatformFunc(json);
            return lua.afterGLThread();
        }
    }

    @Test
    public void listenerGetsOnInitAndNothingIsPushedWithoutOne() throws Exception {
        try (LuaOutput lua = new LuaOutput()) {
            // Listener 0 means no listener, so nothing reaches Lua.
            LuaJavaBridge.setPlatfromListener(0);
            assertEquals("", lua.afterGLThread());
            // Registering 7 pushes onInit with '|' between fields; only its start and end are
            // fixed, and the fields in between are not checked.
            LuaJavaBridge.setPlatfromListener(7);
            String onInit = lua.afterGLThread().trim();
            assertTrue(onInit, onInit.startsWith("[Lua] function#7(onInit|quavovel|100|com.quavovel.mir|"));
            assertTrue(onInit, onInit.endsWith("|http://127.0.0.1/user/)"));
        }
    }

    @Test
    public void testloginAndReloginReachLua() throws Exception {
        String reached = call("{\"func\":\"testlogin\",\"account\":\"alice\"}").trim();
        String prefix = "[Lua] function#7(onLoginZk|";
        String suffix = "|http://127.0.0.1/user/playerAuth)";
        assertTrue(reached, reached.startsWith(prefix) && reached.endsWith(suffix));
        // The JSON object is cut out by length: it is what lies between the fixed prefix and the
        // fixed suffix.
        JSONObject json = new JSONObject(reached.substring(prefix.length(), reached.length() - suffix.length()));
        assertEquals("alice", json.getString("accountId"));
        assertEquals("alice", json.getString("token"));
        assertEquals("0", json.getString("serverVersion"));

        assertTrue(call("{\"func\":\"relogin\"}").contains("[Lua] function#7(onChangeAccount|true)"));
    }

    @Test
    public void loginShowsTheSdkLoginDialog() throws Exception {
        // Login state is cleared before the login request; the test then runs the UI thread until
        // an SDKLoginDialog is the latest dialog, and closes it.
        LoginStateManager.getInstance().clearLoginState();
        call("{\"func\":\"login\"}");
        UiThread.runUntil(() -> ShadowDialog.getLatestDialog() instanceof SDKLoginDialog);
        SDKLoginDialog.closeDialog();
    }

    @Test
    public void alertToastsOnlyWithATimeAndBadJsonPushesNothing() throws Exception {
        call("{\"func\":\"alert\",\"msg\":\"维护中\",\"time\":1}");
        assertEquals("维护中", ShadowToast.getTextOfLatestToast());
        call("{\"func\":\"alert\",\"msg\":\"no time\"}");
        // The second alert has no time, so no toast is shown and the count stays at 1.
        assertEquals(1, ShadowToast.shownToastCount());
        // Unparsable JSON sends nothing to Lua, so the capture is empty.
        assertEquals("", call("{not json"));
    }

    @Test
    public void showExitShowsTheExitDialog() throws Exception {
        call("{\"func\":\"showExit\"}");
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals("退出游戏", shadowOf(exit).getTitle().toString());
    }

    @Test
    public void submitExtendDataWithAFieldMissingIsSkipped() throws Exception {
        // A role template whose %s is filled with the role id; roleVip is left out so each call
        // can add it or not.
        String role = "\"subType\":\"1\",\"roleId\":\"%s\",\"roleName\":\"n\",\"roleLevel\":\"9\",\"zoneId\":\"z\","
                + "\"zoneName\":\"zn\",\"roleGender\":\"g\",\"roleJob\":\"j\"";
        // mRoleId is private and static, so it is read by reflection with a null target.
        Field roleId = PlatformSDK.class.getDeclaredField("mRoleId");
        roleId.setAccessible(true);
        call("{\"func\":\"submitExtendData\"," + String.format(role, "r1") + ",\"roleVip\":\"0\"}");
        assertEquals("r1", roleId.get(null));
        call("{\"func\":\"submitExtendData\"," + String.format(role, "r2") + "}");
        // The request without roleVip is skipped as a whole, so the role id stays r1 instead of
        // becoming r2.
        assertEquals("r1", roleId.get(null));
    }

    @Test
    public void getConfigStringAnswersEachKey() {
        // system_code must be non-empty and the same on two calls, as a kept device id would be.
        String uuid = LuaJavaBridge.getConfigString("system_code");
        assertFalse(uuid.isEmpty());
        assertEquals(uuid, LuaJavaBridge.getConfigString("system_code"));
        assertEquals("Android", LuaJavaBridge.getConfigString("system_name"));
        assertEquals("quavovel", LuaJavaBridge.getConfigString("platform_name"));
        assertEquals("mir", LuaJavaBridge.getConfigString("platform_tag"));
        assertEquals("100", LuaJavaBridge.getConfigString("platform_id"));
        assertEquals("com.quavovel.mir", LuaJavaBridge.getConfigString("app_sku"));
        assertEquals("1.0.0", LuaJavaBridge.getConfigString("version"));
        assertEquals("1", LuaJavaBridge.getConfigString("version_code"));
        assertEquals("", LuaJavaBridge.getConfigString("assets_code"));
        // Two integers joined by '|', for example "480|800".
        assertTrue(LuaJavaBridge.getConfigString("device_size").matches("\\d+\\|\\d+"));
        // Unknown keys answer an empty string, not null.
        assertEquals("", LuaJavaBridge.getConfigString("unknown"));
    }

    @Test
    public void deviceQueriesAnswerLua() throws Exception {
        assertEquals("1.0.0", LuaJavaBridge.getVersion());
        assertEquals(1, LuaJavaBridge.getVersionCode());
        assertEquals(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()), LuaJavaBridge.existSDCard());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), LuaJavaBridge.getSDCardPath());

        LuaJavaBridge.showActivityIndicator("加载中");
        Dialog indicator = ShadowDialog.getLatestDialog();
        // The indicator must be a showing ProgressDialog right after the call, and hiding must
        // dismiss that same dialog.
        assertTrue(indicator instanceof ProgressDialog && indicator.isShowing());
        LuaJavaBridge.hideActivityIndicator();
        assertFalse(indicator.isShowing());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // No active network gives 0; a connected WiFi network gives 1.
        assertEquals(0, YileUtil.getNetState(activity));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, YileUtil.getNetState(activity));
    }

    @Test
    public void openUrlRestartAndInstallStartTheirIntents() throws Exception {
        YileUtil.openURL(activity, "http://127.0.0.1/notice");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/notice", view.getDataString());

        // Where Lua downloads (getSDCardPath()), the engine's writable files dir and the update's cache dir.
        for (File dir : new File[] {new File(YileUtil.getSDCardPath()), activity.getFilesDir(), activity.getCacheDir()}) {
            File apk = new File(dir, "game.apk");
            // mkdirs returns false when the directory already exists, so isDirectory covers that
            // case.
            assertTrue(dir.mkdirs() || dir.isDirectory());
            // createNewFile is true only when the file did not exist before.
            assertTrue(apk.createNewFile());
            YileUtil.installApk(activity, apk.getPath());
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("content", install.getData().getScheme());
            assertEquals("com.quavovel.mir.fileprovider", install.getData().getAuthority());
            assertEquals("application/vnd.android.package-archive", install.getType());
        }

        YileUtil.restartApp(activity);
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        // restartApp starts the launch activity and finishes this one; no further Intent may
        // follow.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
