package com.quavovel.mir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.prinodor.sdk.codec.Base64Codec;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaOutput;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private AppActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void assetsAreListedAndFound() {
        // Names come back joined by commas; a directory not in the test assets gives an empty
        // string, not null.
        assertEquals("m1.txt,m2.txt", Mir2.getFileList("maps"));
        assertEquals("", Mir2.getFileList("nowhere"));
        assertTrue(Mir2.fileExists("maps/m1.txt"));
        assertFalse(Mir2.fileExists("maps/m3.txt"));
    }

    @Test
    public void batteryComesFromTheBatteryBroadcast() {
        assertEquals(50, Mir2.getBattery());
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 4));
        // Level 3 on scale 4 gives 3 * 100 / 4 = 75 percent.
        assertEquals(75, Mir2.getBattery());
    }

    @Test
    public void keyboardHeightGoesToLuaAndTheFunctionIsReleased() throws Exception {
        try (LuaOutput lua = new LuaOutput()) {
            Mir2.onKeyboardShow(612);
            // The height stored by onKeyboardShow goes to Lua function 5, and the expected text
            // requires the release of function 5 to follow that call directly.
            Mir2.getKeyboardHeight(5);
            String reached = lua.afterGLThread();
            assertTrue(reached, reached.contains("[Lua] function#5(612)\n[Lua] release function#5"));
        } finally {
            // Runs even when an assertion fails, so the keyboard is hidden again before the next
            // test.
            Mir2.onKeyboardHide();
        }
    }

    @Test
    public void toastShowsOnlyAMessage() {
        // An empty message shows nothing, so only the second toast counts and the shown count is 1
        // after the queued UI work has run.
        Mir2.showToast("");
        Mir2.showToast("你好", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phonePermissionIsDeniedThenGrantedWithTheNumberAndSmsSucceeds() throws Exception {
        try (LuaOutput lua = new LuaOutput()) {
            Mir2.requestPhonePermission();
            // Without the permission Lua hears denied, and the activity records a request for
            // READ_PHONE_STATE.
            assertTrue(lua.afterGLThread().contains("[Lua] onPhonePermissionResult(denied)"));
            assertEquals(Manifest.permission.READ_PHONE_STATE,
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+8613812345678");
            Mir2.requestPhonePermission();
            // With the permission granted, the number reaches Lua and getPhoneNumber without the
            // +86 prefix set on the telephony shadow.
            assertTrue(lua.afterGLThread().contains("[Lua] onPhonePermissionResult(granted:13812345678)"));
            assertEquals("13812345678", Mir2.getPhoneNumber());

            Mir2.sendSmsCode("13812345678", 3);
            String reached = lua.afterGLThread();
            // The SMS result goes to Lua function 3, which is released right after.
            assertTrue(reached.contains("[Lua] function#3(success)\n[Lua] release function#3"));
        }
    }

    @Test
    public void loginInfoRoundTripsThroughJson() {
        LoginInfo info = new LoginInfo.Builder().setAccount("alice").setPassword("p").setPhone("138")
                .setSmsCode("1234").setToken("t").setDeviceId("d").setChannelId("c").setGameServerId("s1")
                .setLoginType(LoginInfo.LoginType.QQ).setSDKType(LoginInfo.SDKType.XIAOMI).build();
        LoginInfo back = LoginInfo.fromJson(info.toJson());
        assertEquals("alice|p|138|1234|t|d|c|s1|QQ|XIAOMI", String.join("|", back.getAccount(), back.getPassword(),
                back.getPhone(), back.getSmsCode(), back.getToken(), back.getDeviceId(), back.getChannelId(),
                back.getGameServerId(), back.getLoginType().name(), back.getSDKType().name()));

        // Malformed JSON does not throw: it gives an info with a null account and the
        // USERNAME_PASSWORD login type.
        LoginInfo broken = LoginInfo.fromJson("{broken");
        assertNull(broken.getAccount());
        assertEquals(LoginInfo.LoginType.USERNAME_PASSWORD, broken.getLoginType());
    }

    @Test
    public void base64RoundTripsEveryTailAndMatchesAKnownVector() {
        // One vector per tail length: 3 bytes give 4 characters with no padding, 2 give 3
        // characters and one '=', 1 gives 2 characters and two '='.
        assertEquals("TWFu", Base64Codec.encode("Man".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("TWE=", Base64Codec.encode("Ma".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("TQ==", Base64Codec.encode("M".getBytes(StandardCharsets.US_ASCII)));
        // Lengths 1 to 6 hit each remainder mod 3 twice; the bytes run 255, 218, 181, 144, 107,
        // 70, so values above 127, which are negative as Java bytes, also have to survive the
        // round trip.
        for (int length = 1; length <= 6; length++) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) (0xFF - i * 37);
            }
            assertArrayEquals(data, Base64Codec.decode(Base64Codec.encode(data)));
        }
    }
}
