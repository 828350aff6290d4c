/*
 * Robolectric tests that drive the SDK login dialog, the floating window shown after login, the
 * saved login state and the example login screen through their public calls, and check what
 * reaches Lua. Each test starts from a freshly set-up AppActivity with login state cleared and the
 * floating window destroyed. Each test ends by closing both and draining the main looper, so a
 * saved login or overlay from one test cannot change the next. Timed behaviour such as countdowns
 * is advanced by idling the paused main looper by a set number of milliseconds. Lua-bound calls
 * are captured with LuaOutput, whose afterGLThread text is searched for the expected "[Lua] ..."
 * line.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavovel.mir.LoginExampleActivity;
import com.quavovel.mir.Mir2;
import com.quavovel.mir.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SDKLoginTest {
    /**
     * Built anew for every test; it is the context handed to UserFloatingWindow.getInstance and
     * the source of the window manager that floatingView searches.
     */
    private AppActivity activity;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, so its windows and services
        // exist before any dialog is requested.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // With no saved login, showDialog opens the plain account view; a saved login would start
        // the auto-login countdown and could close the dialog under a test that does not expect
        // it.
        LoginStateManager.getInstance().clearLoginState();
        // Removes any overlay still attached from an earlier test, so the floating window is shown
        // only where a test logs in.
        UserFloatingWindow.getInstance(activity).destroy();
    }

    @After
    public void closeWindows() {
        SDKLoginDialog.closeDialog();
        UserFloatingWindow.getInstance(activity).destroy();
        // idleFor(0) runs the messages already due without moving the clock, so dismissals posted
        // by the two calls above finish inside this test.
        runUiThreadFor(0);
    }

    /**
     * Mir2.showSDKLogin does not hand back the dialog, so the helper polls until the latest dialog
     * is an SDKLoginDialog that is showing. If that never happens, runUntil's assertion fails the
     * test after 500 rounds of 20 ms.
     */
    private static SDKLoginDialog showDialog() throws Exception {
        Mir2.showSDKLogin();
        UiThread.runUntil(() -> ShadowDialog.getLatestDialog() instanceof SDKLoginDialog && ShadowDialog.getLatestDialog().isShowing());
        return (SDKLoginDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Sets both fields on every call; tests pass an empty string to leave a field blank, as the
     * phone test does for the code.
     */
    private static void type(SDKLoginDialog dialog, String username, String password) {
        ((EditText) dialog.findViewById(R.id.et_username)).setText(username);
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
    }

    /**
     * Reads the view's current text; the id must exist in the layout the dialog is showing at that
     * moment.
     */
    private static String text(SDKLoginDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void runUiThreadFor(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every message due by
        // then. With 0, only messages already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the first attached view whose window type is TYPE_APPLICATION_OVERLAY, which is how
     * the floating window is told apart from the activity and dialog windows. Returns null when no
     * such view is attached.
     */
    private View floatingView() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(android.content.Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    private static PopupWindow menu() {
        // The most recent PopupWindow the application shadow recorded, or null if none was shown.
        // The drag test relies on that null.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void accountLoginRefusesBadInput() throws Exception {
        SDKLoginDialog dialog = showDialog();
        // Each row is username, password and the expected toast. The rows cover an empty username,
        // an empty password, a three-character username and a five-character password, each paired
        // with a field that is otherwise accepted.
        String[][] cases = {{"", "secret1", "请输入用户名"}, {"alice", "", "请输入密码"},
                {"abc", "secret1", "用户名长度至少4位"}, {"alice", "12345", "密码长度至少6位"}};
        try (LuaOutput lua = new LuaOutput()) {
            for (String[] login : cases) {
                type(dialog, login[0], login[1]);
                dialog.findViewById(R.id.btn_login).performClick();
                // Only the latest toast is checked, so each click in the loop must raise its own
                // toast for the row to pass.
                assertEquals(login[2], ShadowToast.getTextOfLatestToast());
            }
            assertTrue(dialog.isShowing());
            // Refused input must not send any login result to Lua, whatever the reason.
            assertFalse(lua.afterGLThread().contains("onSDKLoginResult"));
        }
    }

    @Test
    public void accountLoginReachesLuaIsSavedAndShowsTheFloatingWindow() throws Exception {
        SDKLoginDialog dialog = showDialog();
        assertNotNull(dialog.findViewById(R.id.logo));
        type(dialog, "alice", "secret1");
        try (LuaOutput lua = new LuaOutput()) {
            dialog.findViewById(R.id.btn_login).performClick();
            // The result line is status, username and password, then two empty fields, joined by
            // '|'.
            assertTrue(lua.afterGLThread().contains("[Lua] onSDKLoginResult(success|alice|secret1||)"));
        }
        // checkSavedLoginData gives the saved flag followed by the same four fields, which shows a
        // successful account login is persisted.
        assertEquals("true|alice|secret1||", Mir2.checkSavedLoginData());
        assertFalse(dialog.isShowing());
        // Closing the dialog on success must leave the floating window showing for the same
        // activity.
        assertTrue(UserFloatingWindow.getInstance(activity).isShowing());
    }

    @Test
    public void randomAccountFillsBothFields() throws Exception {
        SDKLoginDialog dialog = showDialog();
        dialog.findViewById(R.id.btn_random_account).performClick();
        // The generated username must be exactly eight letters or digits. For the password only
        // the length of eight is checked.
        assertTrue(text(dialog, R.id.et_username).matches("[A-Za-z0-9]{8}"));
        assertEquals(8, text(dialog, R.id.et_password).length());
    }

    @Test
    public void switchesToPhoneLoginAndBack() throws Exception {
        SDKLoginDialog dialog = showDialog();
        dialog.findViewById(R.id.tv_phone_login).performClick();
        // btn_sendmsg exists only in the phone layout. After the second click it is gone and the
        // account layout's random-account button is back, so the dialog replaces its content
        // rather than hiding views.
        assertNotNull(dialog.findViewById(R.id.btn_sendmsg));
        dialog.findViewById(R.id.tv_phone_login).performClick();
        assertNull(dialog.findViewById(R.id.btn_sendmsg));
        assertNotNull(dialog.findViewById(R.id.btn_random_account));
    }

    @Test
    public void phoneLoginChecksTheNumberCountsDownAndReachesLua() throws Exception {
        SDKLoginDialog dialog = showDialog();
        dialog.findViewById(R.id.tv_phone_login).performClick();
        Button send = dialog.findViewById(R.id.btn_sendmsg);
        // Ten digits, one short of the eleven-digit number used below. It is refused with a toast,
        // and the send button stays enabled.
        type(dialog, "1380013800", "");
        send.performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());

        // The password field doubles as the code field in the phone layout.
        type(dialog, "13800138000", "123456");
        send.performClick();
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        // The button is disabled as soon as the code is sent.
        assertFalse(send.isEnabled());
        // Running only what is already due shows the first tick at 60. One more simulated second
        // drops it to 59, so the countdown steps once per second.
        runUiThreadFor(0);
        assertEquals("重新发送(60)", send.getText().toString());
        runUiThreadFor(1000);
        assertEquals("重新发送(59)", send.getText().toString());

        try (LuaOutput lua = new LuaOutput()) {
            dialog.findViewById(R.id.btn_login).performClick();
            // A phone login reports the number and code in the username and password slots.
            assertTrue(lua.afterGLThread().contains("[Lua] onSDKLoginResult(success|13800138000|123456||)"));
        }
    }

    @Test
    public void savedLoginWithAutoLoginCountsDownThenLogsIn() throws Exception {
        // Saving a login first makes the dialog open in its saved-login view, with the countdown
        // starting at three seconds.
        Mir2.loginByUsername("alice", "secret1");
        SDKLoginDialog dialog = showDialog();
        assertEquals("3秒", text(dialog, R.id.tv_countdown));
        try (LuaOutput lua = new LuaOutput()) {
            // 3500 ms covers the three one-second ticks with some margin. The dialog must then
            // close and the saved credentials reach Lua without any click.
            runUiThreadFor(3500);
            assertFalse(dialog.isShowing());
            assertTrue(lua.afterGLThread().contains("[Lua] onSDKLoginResult(success|alice|secret1||)"));
        }
    }

    @Test
    public void switchAccountStopsAutoLoginAndAnUntickedBoxIsKept() throws Exception {
        Mir2.loginByUsername("alice", "secret1");
        SDKLoginDialog dialog = showDialog();
        // Switching account fills the username field from the saved login.
        dialog.findViewById(R.id.btn_switch_account).performClick();
        assertEquals("alice", text(dialog, R.id.et_username));
        runUiThreadFor(3500);
        // The dialog is still open well after three seconds, which proves the switch stopped the
        // auto-login countdown.
        assertTrue(dialog.isShowing());

        ((CheckBox) dialog.findViewById(R.id.cb_auto_login)).setChecked(false);
        SDKLoginDialog.closeDialog();
        // A new dialog built directly, not through showDialog, must read back the unticked choice.
        // With the box unticked it shows no countdown view at all.
        SDKLoginDialog again = new SDKLoginDialog(activity);
        again.show();
        assertFalse(((CheckBox) again.findViewById(R.id.cb_auto_login)).isChecked());
        assertNull(again.findViewById(R.id.tv_countdown));
    }

    @Test
    public void luaLoginAndRegisterCallsReachLuaAndClearLoginStateForgetsThem() throws Exception {
        try (LuaOutput lua = new LuaOutput()) {
            // Both calls go to Lua without any dialog. The registration comes second, so it is the
            // login left saved.
            Mir2.loginByUsername("bob", "secret2");
            Mir2.registerByPhone("13800138000", "654321");
            String reached = lua.afterGLThread();
            assertTrue(reached.contains("[Lua] onSDKLoginResult(success|bob|secret2||)"));
            assertTrue(reached.contains("[Lua] onSDKLoginResult(success|13800138000|654321||)"));
        }
        // The later registration has replaced the saved username login.
        assertEquals("true|13800138000|654321||", Mir2.checkSavedLoginData());
        LoginStateManager.getInstance().clearLoginState();
        // With nothing saved, the answer is the bare flag with no fields.
        assertEquals("false", Mir2.checkSavedLoginData());
    }

    @Test
    public void floatingWindowMenuShowsUserAndServerAndLogsOut() throws Exception {
        // A success with username, password, server and a last field shows the floating window
        // directly; no dialog is involved.
        LoginStateManager.getInstance().onSDKLoginSuccess("alice", "secret1", "10.0.0.1", "d");
        floatingView().performClick();
        LinearLayout menu = (LinearLayout) menu().getContentView();
        // Child 0 of the popup shows the username and server from the success call above.
        assertEquals("用户: alice\n服务器: 10.0.0.1", ((TextView) menu.getChildAt(0)).getText().toString());
        try (LuaOutput lua = new LuaOutput()) {
            // Child 2 logs out. Lua gets onSDKLogout, the saved login is cleared and the window
            // hides.
            menu.getChildAt(2).performClick();
            assertTrue(lua.afterGLThread().contains("[Lua] onSDKLogout()"));
        }
        assertEquals("false", Mir2.checkSavedLoginData());
        assertFalse(UserFloatingWindow.getInstance(activity).isShowing());
    }

    @Test
    public void floatingWindowDragsWithoutTheMenuAndCloses() throws Exception {
        LoginStateManager.getInstance().onSDKLoginSuccess("alice", "secret1", "10.0.0.1", "d");
        View floating = floatingView();
        long now = SystemClock.uptimeMillis();
        // The finger goes down at (100, 100) and moves to (70, 130), which is 30 left and 30 down.
        floating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 70, 130, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 70, 130, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floating.getLayoutParams();
        // From the starting offset (20, 100), the x offset grows by 30 although the finger moved
        // left, and the y offset grows by 30 with it. The result is (50, 130).
        assertEquals(20 + 30, params.x);
        assertEquals(100 + 30, params.y);
        // A movement of this size counts as a drag, so releasing opens no menu.
        assertNull(menu());

        // Down and up at the same point counts as a tap and opens the menu.
        floating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 70, 130, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 70, 130, 0));
        ((LinearLayout) menu().getContentView()).getChildAt(3).performClick();
        assertFalse(UserFloatingWindow.getInstance(activity).isShowing());
        // Unlike logging out, closing through child 3 hides the window but keeps the saved login.
        assertTrue(Mir2.checkSavedLoginData().startsWith("true|alice|"));
    }

    @Test
    public void minimizeShrinksTheDialogToATranslucentCornerAndRestoreBringsItBack() throws Exception {
        SDKLoginDialog dialog = showDialog();
        int width = dialog.getWindow().getDecorView().getWidth();
        int height = dialog.getWindow().getDecorView().getHeight();
        SDKLoginDialog.minimizeToFloatingWindow();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Each side shrinks to a quarter of the dialog's laid-out size, cast down to an int; for
        // example, a 1000-pixel width becomes 250.
        assertEquals((int) (width * 0.25), params.width);
        assertEquals((int) (height * 0.25), params.height);
        // Guards against a layout of zero size, where the quarter-size checks above would pass
        // trivially.
        assertTrue(params.width > 0 && params.height > 0);
        assertEquals(Gravity.TOP | Gravity.END, params.gravity);
        assertEquals(0.8f, params.alpha, 0.001f);

        // As Lua calls it, off the UI thread, once the minimized window is laid out.
        runUiThreadFor(100);
        // The restore is started on its own thread and joined. It is then left to the looper run
        // below to apply whatever it posted to the UI thread.
        Thread gl = new Thread(SDKLoginDialog::restoreFromFloatingWindow);
        gl.start();
        gl.join();
        runUiThreadFor(100);
        // The decor view regains its original width, and the window goes back to wrap-content,
        // centred and fully opaque.
        assertEquals(width, dialog.getWindow().getDecorView().getWidth());
        params = dialog.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.width);
        assertEquals(Gravity.CENTER, params.gravity);
        assertEquals(1f, params.alpha, 0.001f);
    }

    @Test
    public void loginMessageSentClosesTheDialogAndTellsLua_connectionFailureHidesTheLoading() throws Exception {
        // Saving a login before the dialog opens puts it in the saved-login view, where the switch
        // below stops the auto-login.
        LoginStateManager.getInstance().onSDKLoginSuccess("alice", "secret1", "10.0.0.1", "d");
        SDKLoginDialog dialog = showDialog();
        dialog.findViewById(R.id.btn_switch_account).performClick();
        // The overlay is forced visible so the test can see the connection failure hide it.
        dialog.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
        LoginStateManager.getInstance().notifyConnectionFailed("超时");
        runUiThreadFor(0);
        assertEquals(View.GONE, dialog.findViewById(R.id.loading_overlay).getVisibility());
        // The toast carries the failure reason after a fixed prefix.
        assertEquals("连接服务器失败: 超时", ShadowToast.getTextOfLatestToast());

        try (LuaOutput lua = new LuaOutput()) {
            // As a socket callback reports it, off the UI thread.
            Thread network = new Thread(() -> LoginStateManager.getInstance().notifyLoginMessageSent(true, "ok"));
            network.start();
            network.join();
            // The network thread's notification only posts work, so the looper must run before the
            // toast and dismissal can be checked.
            runUiThreadFor(0);
            assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
            assertFalse(dialog.isShowing());
            // Here the result carries the username, the server and the last field from
            // onSDKLoginSuccess, not the password: four slots instead of the five seen after an
            // account login.
            assertTrue(lua.afterGLThread().contains("[Lua] onSDKLoginResult(success|alice|10.0.0.1|d)"));
        }
    }

    @Test
    public void noLoginFallsBackToDefault_failureAndCancelReachLua() throws Exception {
        showDialog();
        try (LuaOutput lua = new LuaOutput()) {
            // No login arrives while it waits, so it returns false, and the Lua side receives the
            // default result.
            assertFalse(LoginStateManager.getInstance().waitForSDKLogin(1));
            LoginStateManager.getInstance().onSDKLoginFailure("网络错误");
            Mir2.onSDKLoginCanceled();
            String reached = lua.afterGLThread();
            assertTrue(reached.contains("[Lua] onSDKLoginResult(default)"));
            // The failure reason is passed through after error and '|'.
            assertTrue(reached.contains("[Lua] onSDKLoginResult(error|网络错误)"));
            assertTrue(reached.contains("[Lua] onSDKLoginResult(cancel)"));
        }
    }

    @Test
    public void exampleScreenStartsAGuestLoginAndRefusesAnEmptyAutoLogin() {
        LoginExampleActivity screen = Robolectric.buildActivity(LoginExampleActivity.class).setup().get();
        // The screen's first root view; the test reaches its controls only by child index.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        View progress = layout.getChildAt(6);
        assertEquals(View.GONE, progress.getVisibility());
        // With nothing saved, child 5 must only raise a toast, and the progress view stays hidden.
        layout.getChildAt(5).performClick();
        assertEquals("没有保存的登录信息", ShadowToast.getTextOfLatestToast());

        layout.getChildAt(2).performClick();
        // Clicking child 2 completes a login within this test, and the toast appears right after
        // the click.
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, progress.getVisibility());
        // After the login, children 0 to 5 must all be enabled again.
        for (int i = 0; i < 6; i++) {
            assertTrue(layout.getChildAt(i).isEnabled());
        }
    }
}
