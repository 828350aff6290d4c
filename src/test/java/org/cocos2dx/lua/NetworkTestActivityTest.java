/*
 * Drives NetworkTestActivity's screen by child position: 0 is the IP field, 1 the port field, 2
 * connect, 3 disconnect and 5 the status text. press fills both fields, clicks one button,
 * advances the main looper by the given time and returns the status text, so every check reads
 * what the screen shows.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NetworkTestActivityTest {
    private ViewGroup screen;

    @Before
    public void openScreen() {
        NetworkTestActivity activity = Robolectric.buildActivity(NetworkTestActivity.class).setup().get();
        // The first child of the content view is the screen's own layout, and the child indices
        // used below depend on its order.
        screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String press(int button, String ip, String port, long waitMillis) {
        ((EditText) screen.getChildAt(0)).setText(ip);
        ((EditText) screen.getChildAt(1)).setText(port);
        screen.getChildAt(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
        return ((TextView) screen.getChildAt(5)).getText().toString();
    }

    @Test
    public void connectsToTheServerThenDisconnects() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String port = String.valueOf(server.getLocalPort());
            press(2, "127.0.0.1", port, 0);
            server.setSoTimeout(5000);
            // Accepting proves the connect reached the server; the loop that follows polls up to
            // 50 times 100 ms, 5 seconds in all, for LoginStateManager to report the socket
            // connected.
            server.accept();
            for (int i = 0; i < 50 && !LoginStateManager.getInstance().isSocketConnected(); i++) {
                Thread.sleep(100);
            }
            // The status text is set by work posted to the main looper, so the looper is advanced
            // before the text is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals("状态: 已连接", ((TextView) screen.getChildAt(5)).getText().toString());

            assertEquals("状态: 未连接", press(3, "127.0.0.1", port, 1000));
            assertTrue(!LoginStateManager.getInstance().isSocketConnected());
        }
    }

    @Test
    public void refusesEmptyIpEmptyPortAndBadPort() {
        // A single space counts as no IP, and "7o00", with a letter o, fails as a port number.
        assertEquals("错误: 请输入IP地址", press(2, " ", "7000", 0));
        assertEquals("错误: 请输入端口号", press(2, "127.0.0.1", "", 0));
        assertEquals("错误: 端口号格式不正确", press(2, "127.0.0.1", "7o00", 0));
    }
}
