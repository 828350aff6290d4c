/*
 * Starts AppActivity and checks what it sets up for Lua: the static instance, the engine context,
 * Mir2's battery answer and fixed config strings. It also checks that the device id persists and
 * that getStringForKey reads the engine's preference file.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.quavovel.mir.Mir2;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AppActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void appStartsAndAnswersLua() {
        assertSame(activity, AppActivity.getInstance());
        assertSame(activity, Cocos2dxActivity.getContext());
        // Mir2 answers -1 while it has no context, 50 with one and no battery broadcast.
        assertEquals(50, Mir2.getBattery());
        assertEquals("100", LuaJavaBridge.getConfigString("platform_id"));
        assertEquals("1.0.0", LuaJavaBridge.getConfigString("version"));
    }

    @Test
    public void uuidIsMadeOnceThenKept() {
        String uuid = YileUtil.getUUID(activity);
        assertFalse(uuid.isEmpty());
        // The second call reads the id saved by the first instead of making a new one.
        assertEquals(uuid, YileUtil.getUUID(activity));
    }

    @Test
    public void getStringForKeyReadsWhatLuaSavedElseTheDefault() {
        assertEquals("0", YileUtil.getStringForKey(activity, "serverVersion", "0"));
        // commit writes synchronously under the engine's file name, so the next read sees "12" in
        // place of the default.
        activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE)
                .edit().putString("serverVersion", "12").commit();
        assertEquals("12", YileUtil.getStringForKey(activity, "serverVersion", "0"));
    }
}
