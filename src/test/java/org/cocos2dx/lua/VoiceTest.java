/*
 * Robolectric tests that drive yayaSDK's JSON-callback API the way game code calls it, against
 * standin.VoiceServer, which is started only once behind a static flag on two free ports whose
 * URLs go into system properties. Every callback is parsed into events, and await removes and
 * returns the first event of a given type while running the UI thread. Extra room members are
 * VoiceChatWebSocketClient instances whose messages go into a blocking queue read with next. The
 * tests run in name order so the a_ test finds the SDK before any init. Later tests call login(),
 * and teardown disconnects members and logs out. Microphone input and playback are faked through
 * ShadowAudioRecord and ShadowAudioTrack.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Drives yayaSDK as the game does, against the voice server stand-in. The first test runs before init. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoiceTest {
    /**
     * Static so it survives the new instance JUnit creates for every test, keeping the server from
     * being started twice.
     */
    private static boolean serverStarted;
    /**
     * Filled by the yayaSDK callback. await removes each event it returns, so one event satisfies
     * only one await.
     */
    private final List<JSONObject> events = new ArrayList<>();
    /**
     * Kept so teardown can disconnect every member a test connected.
     */
    private final List<VoiceChatWebSocketClient> members = new ArrayList<>();

    @Before
    public void startAppAndServer() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        if (!serverStarted) {
            // Each socket is closed before its port is returned, leaving the port free for the
            // server to bind.
            int apiPort = freePort();
            int wsPort = freePort();
            // The arguments are the API port first, then the WebSocket port, matching the two URLs
            // set below.
            standin.VoiceServer.main(new String[] {"" + apiPort, "" + wsPort});
            System.setProperty("mir.voice.api.url", "http://127.0.0.1:" + apiPort + "/api");
            System.setProperty("mir.voice.ws.url", "ws://127.0.0.1:" + wsPort);
            serverStarted = true;
        }
        // Set again in every test so callbacks land in this instance's events rather than an
        // earlier test's list.
        yayaSDK.setCallback(json -> {
            try {
                events.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @After
    public void logout() throws Exception {
        members.forEach(VoiceChatWebSocketClient::disconnect);
        yayaSDK.logout();
        // Waiting for logoutEnd makes sure the next test starts logged out.
        await("logoutEnd");
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The next event of that type, running the UI thread while it waits. */
    private JSONObject await(String type) throws Exception {
        // A one-element array lets the lambda hand the match back.
        JSONObject[] found = new JSONObject[1];
        UiThread.runUntil(() -> {
            // Stops at the first match, so earlier events of other types stay in the list for
            // later awaits.
            for (Iterator<JSONObject> it = events.iterator(); it.hasNext() && found[0] == null; ) {
                JSONObject event = it.next();
                if (event.optString("type").equals(type)) {
                    it.remove();
                    found[0] = event;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Each login initialises again before joining room1 and must answer result 0. The returned
     * yunvaid is what members see as the sender.
     */
    private String login() throws Exception {
        yayaSDK.initSDK(false, "app");
        await("initEnd");
        yayaSDK.login("room1");
        JSONObject loginEnd = await("loginEnd");
        assertEquals(0, loginEnd.getInt("result"));
        return loginEnd.getString("yunvaid");
    }

    /** Another member of room1, as another game would join it. */
    private VoiceChatWebSocketClient member(BlockingQueue<JSONObject> received) {
        VoiceChatWebSocketClient member = new VoiceChatWebSocketClient();
        members.add(member);
        // The member name is taken after the add, so the first member is member1 and the second
        // member2.
        assertTrue(member.connect("room1", "member" + members.size(), new VoiceChatWebSocketClient.WebSocketCallback() {
            public void onMessage(String message) {
                try {
                    received.add(new JSONObject(message));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            // Errors and closes from members are ignored; a test fails only by missing messages.
            public void onError(String error) {}
            public void onClose() {}
        }));
        return member;
    }

    private static JSONObject next(BlockingQueue<JSONObject> received, String type) throws Exception {
        // Each poll waits up to 5 seconds. Messages of other types are dropped as it goes, and a
        // 5-second gap with nothing fails the test.
        for (JSONObject message; (message = received.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (message.getString("type").equals(type)) {
                return message;
            }
        }
        throw new AssertionError("no " + type);
    }

    @Test
    public void a_beforeInitLoginFails_thenInitEndReachesLua() throws Exception {
        yayaSDK.login("room1");
        JSONObject loginEnd = await("loginEnd");
        // Before init, login answers at once with result 1 instead of connecting.
        assertEquals(1, loginEnd.getInt("result"));
        assertEquals("SDK未初始化", loginEnd.getString("msg"));

        try (LuaOutput lua = new LuaOutput()) {
            yayaSDK.initSDK(false, "app");
            assertEquals(0, await("initEnd").getInt("result"));
            // The initEnd event is forwarded to Lua unchanged, as yaya_callback with its JSON
            // fields in result, msg, type order.
            assertTrue(lua.afterGLThread().contains("[Lua] yaya_callback({\"result\":0,\"msg\":\"初始化成功\",\"type\":\"initEnd\"})"));
        }
    }

    @Test
    public void cleanupThenInitAndLoginWorkAgain() throws Exception {
        login();
        // Both cleanups run between two full logins; the second login must still succeed.
        VoiceManager.getInstance().cleanup();
        yayaSDK.cleanup();
        login();
        // Audio from a peer named here makes that peer the one active voice user.
        VoiceManager.getInstance().receiveAudioData("peer", new byte[] {0, 16});
        assertEquals(1, VoiceManager.getInstance().getActiveVoiceUserCount());
    }

    @Test
    public void notLoggedInCallsAnswerTheirErrors() throws Exception {
        // Each call made without login answers with its own error event instead of throwing.
        yayaSDK.sendText("hi", "g");
        assertEquals("未登录", await("sendTextErr").getString("msg"));
        yayaSDK.mic(true, "g");
        assertEquals("未登录", await("realtimeVoiceErr").getString("msg"));
        yayaSDK.uploadVoiceAndTranslate("/nowhere.wav", 1, "e", 0);
        // An upload from a path that does not exist answers result 1.
        assertEquals(1, await("uploadVoiceEnd").getInt("result"));
    }

    @Test
    public void textIsSentAndRelayedBothWays() throws Exception {
        String yunvaId = login();
        BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        VoiceChatWebSocketClient member = member(received);
        yayaSDK.sendText("hello", "g1");
        assertEquals("g1", await("sendTextSuccess").getString("gamedata"));
        JSONObject relayed = next(received, "sendText").getJSONObject("data");
        assertEquals("hello", relayed.getString("text"));
        // The relayed text carries the yunvaid returned by login as its sender.
        assertEquals(yunvaId, relayed.getString("yunva_id"));

        member.sendMessage("{\"type\":\"sendText\",\"data\":{\"text\":\"hi back\"}}");
        JSONObject incoming = await("sendText");
        assertEquals("hi back", incoming.getString("text"));
        // The member's message is sent without a sender id and arrives tagged member1, the name it
        // connected with.
        assertEquals("member1", incoming.getString("yunva_id"));
    }

    @Test
    public void micSendsRealtimeVoiceAndReportsVoiceActivity() throws Exception {
        login();
        BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        member(received);
        long start = System.currentTimeMillis();
        AtomicInteger reads = new AtomicInteger();
        // A loud 440 Hz tone for half a second, then silence, delivered as a microphone does: 32 bytes a millisecond.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                reads.incrementAndGet();
                // Loud only during the first 500 ms after the test's start time; after that every
                // read returns zeros.
                boolean loud = System.currentTimeMillis() - start < 500;
                ByteBuffer samples = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < sizeInBytes / 2; i++) {
                    // A 440 Hz sine of amplitude 8000 at 16000 samples a second, two bytes each.
                    // The index restarts with every read, so the phase starts again per buffer.
                    samples.putShort((short) (loud ? 8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0) : 0));
                }
                try {
                    // Sleeping one millisecond per 32 bytes paces reads like a 16 kHz 16-bit
                    // microphone; for example, a 3200-byte read takes 100 ms.
                    Thread.sleep(sizeInBytes / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        yayaSDK.mic(true, "g");
        // The tone must be detected as speech, and its packets must reach the member with
        // non-empty audio.
        assertTrue(await("voiceActivityChanged").getBoolean("voice_active"));
        assertFalse(next(received, "realtimeVoice").getJSONObject("data").getString("audioData").isEmpty());
        assertTrue(await("micEnd").getBoolean("ison"));
        // After the tone ends, voice activity is reported as stopped.
        assertFalse(await("voiceActivityChanged").getBoolean("voice_active"));
        // The pause after the tone counted as speech until the hangover ended, so silence was sent too.
        boolean silenceSent = false;
        // Polls in one-second waits and stops at the first realtimeVoice packet whose decoded
        // audio is all zeros.
        for (JSONObject message; !silenceSent && (message = received.poll(1, TimeUnit.SECONDS)) != null; ) {
            if (message.getString("type").equals("realtimeVoice")) {
                byte[] audio = Base64.getMimeDecoder().decode(message.getJSONObject("data").getString("audioData"));
                silenceSent = Arrays.equals(audio, new byte[audio.length]);
            }
        }
        assertTrue(silenceSent);

        yayaSDK.mic(false, "g");
        await("stopRealtimeVoice");
        assertFalse(await("micEnd").getBoolean("ison"));
        yayaSDK.setMicMode(1);
        // The mic mode change is relayed to room members with the mode in its data.
        assertEquals(1, next(received, "setMicMode").getJSONObject("data").getInt("mode"));

        // Logging out with the mic on stops the capture.
        yayaSDK.mic(true, "g");
        assertTrue(await("micEnd").getBoolean("ison"));
        yayaSDK.logout();
        await("logoutEnd");
        // 300 ms lets capture wind down after logout; reads must then stay unchanged over the next
        // 600 ms.
        Thread.sleep(300);
        int readsAtLogout = reads.get();
        Thread.sleep(600);
        assertEquals(readsAtLogout, reads.get());
    }

    @Test
    public void recordingIsAWavThatUploadsPlaysAndServesBack() throws Exception {
        login();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    // Fills each buffer with a rising byte ramp and paces reads at 20 ms each.
                    audioData[offsetInBytes + i] = (byte) i;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        yayaSDK.startRecordingToFile();
        // Lets about 300 ms of audio be recorded before the mic calls.
        Thread.sleep(300);
        // The microphone is taken by the recording: realtime voice does not start, nor does switching it off end the recording.
        yayaSDK.mic(true, "g");
        // Realtime voice answers result 1 while the recording holds the microphone.
        assertEquals(1, await("realtimeVoiceErr").getInt("result"));
        yayaSDK.mic(false, "g");
        // Turning the mic off still answers micEnd.
        await("micEnd");
        // The file is complete, header sizes included, once stopRecording returns.
        File wav = new File(yayaSDK.stopRecording());
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte WAV header stores the data size at offset 40 and the RIFF size, the
        // file length minus 8, at offset 4; for example, a 10044-byte file gives 10000 and 10036.
        assertEquals(wav.length() - 44, header.getInt(40));
        assertEquals(wav.length() - 8, header.getInt(4));
        assertTrue(wav.length() > 44);

        yayaSDK.uploadVoiceAndTranslate(wav.getPath(), 3, "ex", 0);
        JSONObject uploaded = await("uploadVoiceEnd");
        assertEquals(0, uploaded.getInt("result"));
        // The duration passed in comes back unchanged, and the text is empty.
        assertEquals(3, uploaded.getInt("dur"));
        assertEquals("", uploaded.getString("text"));
        try (InputStream served = new URL(uploaded.getString("url")).openStream()) {
            // The returned URL serves back exactly the uploaded bytes.
            assertArrayEquals(Files.readAllBytes(wav.toPath()), served.readAllBytes());
        }

        yayaSDK.uploadPic(wav.getPath(), wav.length(), "m1", 0, "ex");
        assertEquals(0, await("uploadPicEnd").getInt("result"));
        yayaSDK.uploadPic(wav.getPath() + ".missing", 0, "m1", 0, "ex");
        // A missing file answers uploadPicEnd with a message rather than failing silently.
        assertEquals("文件不存在", await("uploadPicEnd").getString("msg"));

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every buffer the audio track writes, on whatever thread plays it.
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played.write(audioData, 0, audioData.length));
        yayaSDK.playAudioFile(wav.getPath());
        // Only the data after the 44-byte header should be played.
        byte[] samples = Arrays.copyOfRange(Files.readAllBytes(wav.toPath()), 44, (int) wav.length());
        // Waits up to 100 rounds of 20 ms for playback to catch up.
        for (int i = 0; i < 100 && played.size() < samples.length; i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(samples, played.toByteArray());
    }

    @Test
    public void voiceManagerMixesAndCountsActiveSpeakers() throws Exception {
        login();
        VoiceManager voice = VoiceManager.getInstance();
        // Copy-on-write because the listener adds from the playback thread while the test reads.
        List<Short> firstSamples = new java.util.concurrent.CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) ->
                firstSamples.add(ByteBuffer.wrap(audioData).order(ByteOrder.LITTLE_ENDIAN).getShort()));
        // A peer talks, as its yayaSDK sends it: samples of 4096, Base64 ending in a line break.
        String voiceMessage = "{\"type\":\"realtimeVoice\",\"data\":{\"audioData\":\"ABAAEA==\\n\",\"gameData\":\"g\"}}";
        member(new LinkedBlockingQueue<>()).sendMessage(voiceMessage);
        await("realtimeVoice");
        // Leaves 200 ms for the packet to be mixed and played.
        Thread.sleep(200);
        // The packet plays once and at its own level, not halved against silence.
        assertEquals(firstSamples.toString(), 1, Collections.frequency(firstSamples, (short) 4096));
        member(new LinkedBlockingQueue<>()).sendMessage(voiceMessage);
        await("realtimeVoice");
        // A second member, member2, sends the same packet, making two active speakers.
        assertEquals(2, voice.getActiveVoiceUserCount());
        assertTrue(voice.isUserSpeaking("member1"));
        // member3 never connected in this test.
        assertFalse(voice.isUserSpeaking("member3"));
        // After 1100 ms with no new packets, both speakers count as silent and the active count is
        // zero.
        Thread.sleep(1100);
        assertFalse(voice.isUserSpeaking("member1"));
        assertEquals(0, voice.getActiveVoiceUserCount());
    }
}
