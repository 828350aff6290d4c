/*
 * Static bridge between the Lua game layer and a voice chat backend. Each public call checks the
 * initialized or logged-in flag, does its network or file work on a three-thread pool, and reports
 * back through sendCallback. sendCallback stamps a "type" into a JSON object and posts it to the
 * main thread, where both the Java listener and the Lua function yaya_callback receive it. initSDK
 * must run before login, and the text, mic, mode and upload calls only report an error until login
 * has connected. Realtime capture through VoiceManager and file recording to a 16 kHz mono 16-bit
 * WAV share the isRecording flag. isMicOn is what tells realtime capture apart from a file
 * recording.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class yayaSDK {
    private static final String TAG = "yayaSDK";

    // SDK状态
    private static boolean isInitialized = false;
    private static boolean isLoggedIn = false;
    /**
     * Volatile because the WAV writer loop polls it on a pool thread while stopRecording or
     * stopRealtimeVoice clears it from another thread.
     */
    private static volatile boolean isRecording = false;
    private static boolean isMicOn = false;

    // 音频录制相关
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Minimum recorder buffer in bytes for these settings. The recorder is built with twice this,
     * and each read in writeWavFile asks for exactly this many bytes.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT
    );
    private static AudioRecord audioRecord;
    private static AudioTrack audioTrack;
    private static File recordingFile;
    /**
     * Task running the whole file recording. stopRecording waits on it so the writer has patched
     * the WAV header before the path is returned.
     */
    private static Future<?> recordingTask;

    // 网络相关
    private static VoiceChatWebSocketClient webSocketClient;
    private static VoiceChatApiClient apiClient;

    // 当前状态
    private static String currentRoomId = "";
    /**
     * Read when an upload or realtime audio task runs, not when the call was made, so a logout in
     * between leaves it empty.
     */
    private static String currentYunvaId = "";
    private static String appId = "";

    // 线程池
    private static ExecutorService executorService = Executors.newFixedThreadPool(3);
    /**
     * Every result is delivered through this main-looper handler, so listeners run on the UI
     * thread whichever worker produced the result.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final SecureRandom secureRandom = new SecureRandom();

    public interface YayaCallback {
        void onCallback(String jsonData);
    }

    /**
     * Single listener that setCallback replaces. When it is null, only the Lua function receives
     * results.
     */
    private static YayaCallback callback;

    public static void setCallback(YayaCallback cb) {
        callback = cb;
    }

    // 初始化SDK
    public static void initSDK(boolean isTest, String appid) {
        Log.d(TAG, "initSDK: isTest=" + isTest + ", appid=" + appid);

        appId = appid;

        // A pool that cleanup() shut down is made anew.
        if (executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(3);
        }

        // Each initSDK builds fresh clients, which login and the later calls then use.
        webSocketClient = new VoiceChatWebSocketClient();
        apiClient = new VoiceChatApiClient();

        isInitialized = true;

        sendCallback("initEnd", createResultData(0, "初始化成功", null));
    }

    // 登录
    public static void login(String roomid) {
        // Even this early failure reaches the game asynchronously, because sendCallback posts to
        // the main handler.
        if (!isInitialized) {
            sendCallback("loginEnd", createResultData(1, "SDK未初始化", null));
            return;
        }

        Log.d(TAG, "login: roomId=" + roomid);

        currentRoomId = roomid;
        // A fresh id is made on every login, before the worker runs; the async steps below keep
        // this session's room and id even if another login or a logout changes the fields.
        String yunvaId = currentYunvaId = generateYunvaId();

        // Authentication and then the socket connection run off the calling thread, and every
        // outcome is reported as loginEnd.
        executorService.execute(() -> {
            try {
                // 1. 用户认证
                boolean authResult = apiClient.authenticate(yunvaId, "user_" + yunvaId);

                // A failed authentication returns before any connection is attempted.
                if (!authResult) {
                    sendCallback("loginEnd", createResultData(1, "认证失败", null));
                    return;
                }

                // 2. 连接WebSocket
                boolean connectResult = webSocketClient.connect(roomid, yunvaId,
                        new VoiceChatWebSocketClient.WebSocketCallback() {
                    @Override
                    public void onMessage(String message) {
                        // Every server message is handed to handleWebSocketMessage on whatever
                        // thread the client invokes this from.
                        handleWebSocketMessage(message);
                    }

                    @Override
                    public void onError(String error) {
                        sendCallback("loginEnd", createResultData(1, error, null));
                    }

                    @Override
                    public void onClose() {
                        // Clearing the flag makes sendText, mic, setMicMode and the uploads fail
                        // with 未登录 until the next login.
                        isLoggedIn = false;
                        sendCallback("logoutEnd", createResultData(0, "连接已关闭", null));
                    }
                });

                // isLoggedIn becomes true only after connect returns true.
                if (connectResult) {
                    isLoggedIn = true;
                    JSONObject result = createResultData(0, "登录成功", null);
                    try {
                        // leaderID, isLeader and micMode are fixed defaults here, not values read
                        // from the server.
                        result.put("yunvaid", yunvaId);  // 云娃ID直接放在返回数据中
                        result.put("leaderID", "");
                        result.put("isLeader", false);
                        result.put("micMode", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendCallback("loginEnd", result);
                } else {
                    sendCallback("loginEnd", createResultData(1, "连接失败", null));
                }

            } catch (Exception e) {
                Log.e(TAG, "登录异常", e);
                // Catches failures from authenticate and connect too. A null exception message
                // leaves msg out of the result, because JSONObject.put with a null value removes
                // the key.
                sendCallback("loginEnd", createResultData(1, e.getMessage(), null));
            }
        });
    }

    // 登出
    public static void logout() {
        // Runs without checking isInitialized or isLoggedIn.
        Log.d(TAG, "logout");

        // Realtime voice stops capturing too.
        stopRealtimeVoice(null);
        // stopRealtimeVoice returns early unless the mic is on, so a file recording still running
        // reaches this branch, and its path is dropped.
        if (isRecording) {
            stopRecording();
        }

        if (webSocketClient != null) {
            webSocketClient.disconnect();
        }

        isLoggedIn = false;
        isMicOn = false;
        currentRoomId = "";
        currentYunvaId = "";

        // logoutEnd always reports result 0 here.
        sendCallback("logoutEnd", createResultData(0, "登出成功", null));
    }

    // 发送文字消息
    public static void sendText(String message, String gamedata) {
        if (!isLoggedIn) {
            // gamedata is echoed in every result so the game can match the reply to its request.
            sendCallback("sendTextErr", createResultData(1, "未登录", gamedata));
            return;
        }

        Log.d(TAG, "sendText: " + message + ", gamedata=" + gamedata);

        executorService.execute(() -> {
            try {
                JSONObject msg = new JSONObject();
                msg.put("type", "sendText");
                JSONObject data = new JSONObject();
                data.put("text", message);
                data.put("gamedata", gamedata);
                msg.put("data", data);

                // Sends {"type":"sendText","data":{"text":...,"gamedata":...}}. The boolean from
                // sendMessage alone chooses success or error.
                if (webSocketClient.sendMessage(msg.toString())) {
                    sendCallback("sendTextSuccess", createResultData(0, "发送成功", gamedata));
                } else {
                    sendCallback("sendTextErr", createResultData(1, "发送失败", gamedata));
                }
            } catch (JSONException e) {
                Log.e(TAG, "发送文本消息异常", e);
                sendCallback("sendTextErr", createResultData(1, e.getMessage(), gamedata));
            }
        });
    }

    // 麦克风控制
    public static void mic(boolean ison, String gamedata) {
        Log.d(TAG, "mic: ison=" + ison + ", gamedata=" + gamedata);

        if (!isLoggedIn) {
            // Failures here are reported as realtimeVoiceErr, not micEnd.
            sendCallback("realtimeVoiceErr", createResultData(1, "未登录", null));
            return;
        }

        // Local capture and the flag change right away, before the server is told on the worker
        // thread. A capture that does not start leaves the mic off and is an error.
        if (ison) {
            if (!startRealtimeVoice(gamedata)) {
                sendCallback("realtimeVoiceErr", createResultData(1, "录音启动失败", null, "ison", ison));
                return;
            }
        } else {
            stopRealtimeVoice(gamedata);
        }
        isMicOn = ison;

        executorService.execute(() -> {
            try {
                JSONObject msg = new JSONObject();
                msg.put("type", "mic");
                JSONObject data = new JSONObject();
                data.put("ison", ison);
                data.put("gamedata", gamedata);
                msg.put("data", data);

                // The boolean from sendMessage is not checked, so micEnd reports success whenever
                // the JSON was built.
                webSocketClient.sendMessage(msg.toString());

                sendCallback("micEnd", createResultData(0, "成功", null, "ison", ison));

            } catch (JSONException e) {
                Log.e(TAG, "麦克风控制异常", e);
                sendCallback("realtimeVoiceErr", createResultData(1, e.getMessage(), null, "ison", ison));
            }
        });
    }

    // 设置麦克风模式
    public static void setMicMode(int micmode) {
        Log.d(TAG, "setMicMode: mode=" + micmode);

        if (!isLoggedIn) {
            // No success callback exists for this call; micModeEnd is sent only on failure.
            sendCallback("micModeEnd", createResultData(1, "未登录", null));
            return;
        }

        executorService.execute(() -> {
            try {
                JSONObject msg = new JSONObject();
                msg.put("type", "setMicMode");
                JSONObject data = new JSONObject();
                data.put("mode", micmode);
                msg.put("data", data);

                webSocketClient.sendMessage(msg.toString());

            } catch (JSONException e) {
                Log.e(TAG, "设置麦克风模式异常", e);
                sendCallback("micModeEnd", createResultData(1, e.getMessage(), null));
            }
        });
    }

    // 上传语音并进行语音转文字
    public static void uploadVoiceAndTranslate(String filePath, int dur, String expand, int regtime) {
        Log.d(TAG, "uploadVoiceAndTranslate: path=" + filePath + ", dur=" + dur);

        if (!isLoggedIn) {
            sendCallback("uploadVoiceEnd", createResultData(1, "未登录", null));
            return;
        }

        executorService.execute(() -> {
            try {
                File voiceFile = new File(filePath);
                // The file's existence is checked on the worker when the task runs.
                if (!voiceFile.exists()) {
                    sendCallback("uploadVoiceEnd", createResultData(1, "文件不存在", null));
                    return;
                }

                VoiceChatApiClient.UploadResult result = apiClient.uploadVoiceFile(
                        currentYunvaId, voiceFile, dur, expand
                );

                // On success the server's url, text and duration go at the top level of the
                // result, with expand echoed back.
                if (result.success) {
                    // 所有数据放在顶层返回
                    JSONObject callbackData = createResultData(0, "上传成功", null);
                    try {
                        callbackData.put("url", result.url);
                        callbackData.put("text", result.text);
                        callbackData.put("dur", result.duration);
                        callbackData.put("expand", expand);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendCallback("uploadVoiceEnd", callbackData);
                } else {
                    sendCallback("uploadVoiceEnd", createResultData(1, result.errorMessage, null));
                }

            } catch (Exception e) {
                Log.e(TAG, "上传语音异常", e);
                sendCallback("uploadVoiceEnd", createResultData(1, e.getMessage(), null));
            }
        });
    }

    // 上传图片
    public static void uploadPic(String filePath, long size, String msgID, int type, String expand) {
        Log.d(TAG, "uploadPic: path=" + filePath + ", size=" + size + ", msgID=" + msgID);

        if (!isLoggedIn) {
            sendCallback("uploadPicEnd", createResultData(1, "未登录", null));
            return;
        }

        executorService.execute(() -> {
            try {
                File imageFile = new File(filePath);
                if (!imageFile.exists()) {
                    sendCallback("uploadPicEnd", createResultData(1, "文件不存在", null));
                    return;
                }

                // msgID is passed through to the upload, and only url is reported back.
                VoiceChatApiClient.UploadResult result = apiClient.uploadImageFile(
                        currentYunvaId, imageFile, msgID
                );

                if (result.success) {
                    JSONObject callbackData = createResultData(0, "上传成功", null);
                    try {
                        callbackData.put("url", result.url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendCallback("uploadPicEnd", callbackData);
                } else {
                    sendCallback("uploadPicEnd", createResultData(1, result.errorMessage, null));
                }

            } catch (Exception e) {
                Log.e(TAG, "上传图片异常", e);
                sendCallback("uploadPicEnd", createResultData(1, e.getMessage(), null));
            }
        });
    }

    // 使用智能语音检测
    private static boolean startRealtimeVoice(String gamedata) {
        // Starts nothing while a file recording is active, because both share isRecording;
        // realtime voice that is already running counts as started.
        if (isRecording) return isMicOn;

        VoiceManager voiceManager = VoiceManager.getInstance();

        // The callbacks keep the gamedata of this call for as long as the capture runs.
        boolean success = voiceManager.startRecording(new VoiceManager.VoiceCallback() {
            @Override
            public void onAudioData(byte[] data, int size) {
                // 音频数据回调
                sendRealtimeAudioData(data, size, gamedata);
            }

            @Override
            public void onVoiceActivityChanged(boolean isVoiceActive) {
                // 语音活动状态变化
                Log.d(TAG, "语音活动状态变化: " + isVoiceActive);

                // 发送状态更新到游戏
                String msg = isVoiceActive ? "开始说话" : "停止说话";
                try {
                    JSONObject voiceData = createResultData(0, msg, gamedata);
                    voiceData.put("voice_active", isVoiceActive);
                    sendCallback("voiceActivityChanged", voiceData);
                } catch (JSONException e) {
                    Log.e(TAG, "发送语音活动状态异常", e);
                }
            }
        });

        if (success) {
            // The flag is set only when VoiceManager reports that capture started.
            isRecording = true;
            Log.d(TAG, "启动智能语音检测成功");
        } else {
            Log.e(TAG, "启动语音检测失败");
        }
        return success;
    }

    private static void stopRealtimeVoice(String gamedata) {
        // A file recording, which shares isRecording, is not realtime voice: it goes on.
        if (!isRecording || !isMicOn) return;

        // The flag is cleared before VoiceManager stops, so startRecordingToFile is no longer
        // blocked from this point.
        isRecording = false;
        VoiceManager.getInstance().stopRecording();
        Log.d(TAG, "停止智能语音检测");
        // The game receives stopRealtimeVoice whenever a realtime capture is actually stopped,
        // including during logout and cleanup.
        sendCallback("stopRealtimeVoice", createResultData(0, "实时语音已停止", gamedata));
    }

    private static void sendRealtimeAudioData(byte[] audioData, int length, String gameData) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "realtimeVoice");
            JSONObject data = new JSONObject();
            // Only the first length bytes are encoded. Base64.DEFAULT inserts line breaks, and a
            // 3200-byte chunk becomes 4268 characters plus those breaks.
            String encodedAudio = Base64.encodeToString(audioData, 0, length, Base64.DEFAULT);
            data.put("audioData", encodedAudio);
            data.put("gameData", gameData);
            // The sender's id travels with each chunk under yunva_id, the same key
            // handleWebSocketMessage reads from peers.
            data.put("yunva_id", currentYunvaId);
            msg.put("data", data);

            webSocketClient.sendMessage(msg.toString()); // 以JSON格式发送音频

        } catch (JSONException e) {
            Log.e(TAG, "发送实时音频数据异常", e);
        }
    }

    // 开始录音到文件 (Lua calls it with no arguments; it records with the running activity)
    public static void startRecordingToFile() {
        // Uses the running activity's context to find the app's external files directory.
        startRecordingToFile(AppActivity.getContext());
    }

    public static void startRecordingToFile(Context context) {
        // Returns silently while either realtime capture or a file recording is active.
        if (isRecording) return;

        // The task creates the file and recorder, then blocks inside writeWavFile until
        // isRecording is cleared.
        recordingTask = executorService.submit(() -> {
            try {
                // 创建录音文件
                File recordingDir = new File(context.getExternalFilesDir(null), "voice_recordings");
                if (!recordingDir.exists()) {
                    recordingDir.mkdirs();
                }

                // File names carry the millisecond start time, so each recording gets its own file
                // under voice_recordings.
                recordingFile = new File(recordingDir, "recording_" + System.currentTimeMillis() + ".wav");
                // The start time is set when the task runs on the worker, so getRecordingDuration
                // counts from here, not from the call.
                recordingStartTime = System.currentTimeMillis();

                // 初始化AudioRecord
                audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    BUFFER_SIZE * 2
                );

                // On this failure isRecording stays false, so stopRecording returns null for this
                // attempt.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioRecord初始化失败");
                    audioRecord.release();
                    return;
                }

                audioRecord.startRecording();
                // isRecording turns true only here, after the recorder has started; until then
                // stopRecording sees no recording.
                isRecording = true;

                // 在当前线程写入录音数据，直到停止录音
                writeWavFile(recordingFile);

            } catch (Exception e) {
                Log.e(TAG, "开始录音异常", e);
                isRecording = false;
                if (audioRecord != null) {
                    audioRecord.release();
                    audioRecord = null;
                }
            }
        });
    }

    // 停止录音并返回文件路径
    public static String stopRecording() {
        if (!isRecording) return null;

        // Clearing the flag is what ends the writer loop on the recording thread. The writer
        // finishes its last read and the WAV header before the recorder is released.
        isRecording = false;
        try {
            if (recordingTask != null) {
                // Blocks the calling thread until the writer loop ends and the header is patched.
                recordingTask.get();
            }
        } catch (Exception e) {
            Log.e(TAG, "等待录音写入结束异常", e);
        }
        // The stop time is taken after the writer has finished, so the duration covers everything
        // that was written.
        recordingStopTime = System.currentTimeMillis();

        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            } catch (Exception e) {
                Log.e(TAG, "停止录音异常", e);
            }
        }

        // Returns the path of the most recent recording file.
        return recordingFile != null ? recordingFile.getAbsolutePath() : null;
    }

    // 写WAV文件
    private static void writeWavFile(File file) {
        // Writes a placeholder header with size 0, streams PCM while recording, then patches the
        // two size fields.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // 写入WAV文件头
            writeWavHeader(fos, 0); // 初始大小为0，录制完成后更新

            byte[] buffer = new byte[BUFFER_SIZE];
            int totalBytesRead = 0;

            // Ends as soon as isRecording is cleared or the recorder is dropped. Each read waits
            // for audio.
            while (isRecording && audioRecord != null) {
                int bytesRead = audioRecord.read(buffer, 0, BUFFER_SIZE);
                // Zero and negative read results, which include error codes, are skipped and the
                // loop keeps polling.
                if (bytesRead > 0) {
                    fos.write(buffer, 0, bytesRead);
                    // An int holds at most 2^31-1 bytes, about 18.6 hours at 32000 bytes per
                    // second.
                    totalBytesRead += bytesRead;
                }
            }

            // 更新文件头中的数据大小
            fos.close();
            updateWavHeader(file, totalBytesRead);

        } catch (IOException e) {
            Log.e(TAG, "写入WAV文件异常", e);
        }
    }

    private static void writeWavHeader(FileOutputStream fos, int dataSize) throws IOException {
        // Builds the fixed 44-byte PCM WAV header, written little-endian as RIFF requires.
        ByteBuffer header = ByteBuffer.allocate(44);
        header.order(ByteOrder.LITTLE_ENDIAN);

        // RIFF头
        header.put("RIFF".getBytes());
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data.
        // For example, 32000 data bytes give 32036.
        header.putInt(dataSize + 36);
        header.put("WAVE".getBytes());

        // fmt子块
        header.put("fmt ".getBytes());
        header.putInt(16); // 子块大小
        header.putShort((short) 1); // PCM格式
        header.putShort((short) 1); // 单声道
        header.putInt(SAMPLE_RATE); // 采样率
        // 16000 samples per second × 1 channel × 2 bytes = 32000 bytes per second.
        header.putInt(SAMPLE_RATE * 2); // 字节率
        // 1 channel × 2 bytes per sample = 2 bytes per frame.
        header.putShort((short) 2); // 块对齐
        header.putShort((short) 16); // 位深度

        // data子块
        header.put("data".getBytes());
        header.putInt(dataSize);

        fos.write(header.array());
    }

    private static void updateWavHeader(File file, int dataSize) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // 更新RIFF大小
            raf.seek(4);
            // Offset 4 follows "RIFF", and offset 40 follows "data", matching where writeWavHeader
            // put the two size fields.
            raf.write(intToBytes(dataSize + 36));

            // 更新data子块大小
            raf.seek(40);
            raf.write(intToBytes(dataSize));

        } catch (IOException e) {
            Log.e(TAG, "更新WAV文件头异常", e);
        }
    }

    private static byte[] intToBytes(int value) {
        // Little-endian, matching the header layout.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    // 播放音频文件
    public static void playAudioFile(String filePath) {
        // Plays the file on a pool thread without any login check. It expects the 44-byte header
        // and PCM format that writeWavFile produces.
        executorService.execute(() -> {
            Log.d(TAG, "播放音频文件: " + filePath);
            try (FileInputStream fis = new FileInputStream(filePath)) {
                // 跳过44字节WAV文件头，其后为16kHz单声道16位PCM数据
                fis.skip(44);
                int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AUDIO_FORMAT);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO, AUDIO_FORMAT, bufferSize, AudioTrack.MODE_STREAM);
                audioTrack.play();
                byte[] buffer = new byte[bufferSize];
                int bytesRead;
                // read returns -1 at end of file, which ends the loop.
                while ((bytesRead = fis.read(buffer)) > 0) {
                    audioTrack.write(buffer, 0, bytesRead);
                }
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            } catch (IOException e) {
                Log.e(TAG, "播放音频文件异常", e);
            }
        });
    }

    // 获取录音时长
    private static long recordingStartTime = 0;
    /**
     * During a new recording the previous stop time is older than the new start, so the comparison
     * below falls back to the current time.
     */
    private static long recordingStopTime = 0;
    public static int getRecordingDuration() {
        if (recordingStartTime > 0) {
            // Whole seconds, truncated. For example, 2500 ms elapsed gives 2. Before any recording
            // this returns 0; a stopped recording keeps its length.
            long end = recordingStopTime > recordingStartTime ? recordingStopTime : System.currentTimeMillis();
            return (int) ((end - recordingStartTime) / 1000);
        }
        return 0;
    }

    /**
     * Relays server messages as-is; a peer's realtimeVoice also goes into VoiceManager's playback
     * mix. A message without a string "type" or an object "data" is logged and dropped.
     */
    private static void handleWebSocketMessage(String message) {
        try {
            JSONObject msg = new JSONObject(message);
            String type = msg.getString("type");
            JSONObject data = msg.getJSONObject("data");

            // Only realtimeVoice is decoded here. A message without audioData throws, so it is
            // dropped before being relayed.
            if ("realtimeVoice".equals(type)) {
                VoiceManager.getInstance().receiveAudioData(data.optString("yunva_id"),
                        Base64.decode(data.getString("audioData"), Base64.DEFAULT));
            }

            // Relayed under the server's type. sendCallback writes that type into data, replacing
            // any "type" key already in it.
            sendCallback(type, data);

        } catch (JSONException e) {
            Log.e(TAG, "处理WebSocket消息异常", e);
        }
    }

    private static void sendCallback(String type, JSONObject data) {
        try {
            // This changes the caller's object, and the string is taken now, so changes made after
            // this call are not delivered.
            data.put("type", type);
            String jsonData = data.toString();

            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onCallback(jsonData);
                }
                // 调用Lua回调函数
                AppActivity.callLuaFunction("yaya_callback", jsonData);
            });

        } catch (JSONException e) {
            Log.e(TAG, "发送回调异常", e);
        }
    }

    /**
     * result is 0 for success and 1 for failure throughout. A null gamedata is omitted, and a null
     * msg is dropped by put.
     */
    private static JSONObject createResultData(int result, String msg, String gamedata) {
        JSONObject data = new JSONObject();
        try {
            data.put("result", result);
            data.put("msg", msg);
            if (gamedata != null) {
                data.put("gamedata", gamedata);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    private static JSONObject createResultData(int result, String msg, String gamedata, String key, Object value) {
        // Adds one extra key to the standard result, for example ison for the mic calls.
        JSONObject data = createResultData(result, msg, gamedata);
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    private static String generateYunvaId() {
        // The mask clears the sign bit so the number is never negative. For example, -5 becomes
        // 9223372036854775803. login then authenticates with "user_" prefixed again.
        return "user_" + System.currentTimeMillis() + "_" + (secureRandom.nextLong() & Long.MAX_VALUE);
    }

    public static void cleanup() {
        // Stops capture and the connection the same way logout does, but sends no logoutEnd and
        // leaves currentRoomId as it was.
        stopRealtimeVoice(null);
        if (isRecording) {
            stopRecording();
        }

        if (webSocketClient != null) {
            webSocketClient.disconnect();
        }

        if (executorService != null && !executorService.isShutdown()) {
            // Until initSDK makes a new pool, tasks submitted after this are rejected with
            // RejectedExecutionException.
            executorService.shutdown();
        }

        // After this, login reports SDK未初始化 until initSDK runs again.
        isInitialized = false;
        isLoggedIn = false;
    }
}
