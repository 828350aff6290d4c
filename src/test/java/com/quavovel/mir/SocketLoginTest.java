/*
 * Tests the client side of the game socket against a real loopback ServerSocket. Each test starts
 * the activity and a server on a free port. connect() opens the connection through
 * SocketManagerJNI, accepts the server's end, waits for the connect callback and returns a reader
 * of the lines the client sent. Tests then compare each login packet or message line for line. The
 * other tests check that an SDK login result reaches Lua and follow YcMapBridge from init to
 * cleanup.
 */
package com.quavovel.mir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.quavovel.mir.LoginInfo.LoginType;
import com.quavovel.mir.LoginInfo.SDKType;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LoginStateManager;
import org.cocos2dx.lua.LuaOutput;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SocketLoginTest {
    private AppActivity activity;
    private ServerSocket server;

    @Before
    public void startAppAndServer() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept gives up after 5 seconds instead of hanging the run when the client never
        // connects.
        server.setSoTimeout(5000);
    }

    @After
    public void stop() throws Exception {
        // Disconnects the client before closing the server, so every test starts with no
        // connection.
        SocketManagerJNI.disconnect();
        server.close();
    }

    /** Connects through SocketManagerJNI, as the game does, and answers the server's side. */
    private BufferedReader connect() throws Exception {
        CountDownLatch result = new CountDownLatch(1);
        // A one-element array lets the callback lambda write the result; the latch's countDown and
        // await make that write visible to the test thread.
        boolean[] success = new boolean[1];
        SocketManagerJNI.connect("127.0.0.1", server.getLocalPort(), connected -> {
            success[0] = connected;
            result.countDown();
        });
        Socket peer = server.accept();
        // The read timeout keeps readLine from blocking forever when an expected line is never
        // sent.
        peer.setSoTimeout(5000);
        assertTrue(result.await(5, TimeUnit.SECONDS));
        assertTrue(success[0]);
        assertTrue(SocketManagerJNI.getConnectionStatus());
        return new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
    }

    @Test
    public void loginPacketAndEachMessageReachTheServer() throws Exception {
        BufferedReader in = connect();
        LoginInfo info = new LoginInfo.Builder().setAccount("alice").setPassword("secret1")
                .setToken("tk").setDeviceId("dev").setChannelId("official")
                .setLoginType(LoginType.USERNAME_PASSWORD).setSDKType(SDKType.CUSTOM).build();
        SocketManagerJNI.sendLoginPacket(info);
        // Fields are separated by spaces; data joins account, password, token, device id and
        // channel id with '/', and the codes come from the LoginType and SDKType values.
        assertEquals("ident=12001 male=0 param=" + LoginType.USERNAME_PASSWORD.getCode() + " tag="
                + SDKType.CUSTOM.getCode() + " stick=0 data=alice/secret1/tk/dev/official", in.readLine());
        SocketManagerJNI.sendLogin(info);
        assertEquals(info.toJson(), in.readLine());
        LoginStateManager.getInstance().sendLoginProtocol(12001, "alice");
        assertEquals("protocol=12001 data=alice", in.readLine());
        // send returns true and passes the bytes through unchanged while connected; after
        // disconnect the same call returns false.
        assertTrue(SocketManagerJNI.send("raw\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("raw", in.readLine());

        SocketManagerJNI.disconnect();
        assertFalse(SocketManagerJNI.getConnectionStatus());
        assertFalse(SocketManagerJNI.send("late\n".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void guestLoginReachesTheServerAndSavesTheAccount() throws Exception {
        BufferedReader in = connect();
        MirLoginManager manager = MirLoginManager.getInstance(activity);
        manager.loginAsGuest();
        String line = in.readLine();
        assertTrue(line, line.startsWith("ident=12001 male=0 param=" + LoginType.GUEST.getCode()));
        // The account is the text after "data=" up to the first '/', and the manager must have
        // kept that same account as its last one.
        String account = line.substring(line.indexOf("data=") + 5).split("/")[0];
        assertTrue(account.startsWith("guest_"));
        assertEquals(account, manager.getLastAccount());
    }

    @Test
    public void sdkLoginSuccessReachesLua() throws Exception {
        try (LuaOutput lua = new LuaOutput()) {
            Mir2.onSDKLoginSuccess("alice", "secret1", "10.0.0.1", "data");
            assertTrue(lua.afterGLThread().contains("[Lua] onSDKLoginResult(success|alice|secret1|10.0.0.1|data)"));
        }
    }

    @Test
    public void ycMapInitCreateAddRemoveCleanup() {
        assertTrue(Mir2.initYcMap());
        assertTrue(YcMapBridge.initYcMap());
        // Each create returns a distinct non-zero handle while initialized; after cleanup create
        // returns 0.
        long map = YcMapBridge.createYcMap();
        assertNotEquals(0, map);
        assertNotEquals(map, YcMapBridge.createYcMap());
        YcMapBridge.addTopRenderNode(map, 7);
        YcMapBridge.removeTopRenderNode(map, 7);
        YcMapBridge.cleanup();
        assertEquals(0, YcMapBridge.createYcMap());
    }
}
