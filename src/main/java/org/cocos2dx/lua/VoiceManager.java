/*
 * A process-wide singleton that records 16 kHz mono 16-bit PCM from the microphone and plays
 * remote PCM streams mixed together. Creating the instance opens an AudioTrack and starts a
 * playback loop on the shared thread pool; startRecording adds a loop that reads the microphone,
 * runs an RMS voice detector and passes only voiced chunks to the caller's callback.
 * receiveAudioData appends each user's bytes to a per-user queue, and every 20 ms the playback
 * loop calls mixAudioStreams, which sums one chunk from each recently fed queue with clipping and
 * trims what it consumed. cleanup stops both loops, releases the devices and clears the instance,
 * so the next getInstance builds a fresh manager.
 */
package org.cocos2dx.lua;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 语音管理器 - 负责本地录音和远程语音播放
 */
public class VoiceManager {
    private static final String TAG = "VoiceManager";
    
    // 音频参数
    private static final int SAMPLE_RATE = 16000; // 采样率
    private static final int CHANNEL_CONFIG_IN = AudioFormat.CHANNEL_IN_MONO;
    private static final int CHANNEL_CONFIG_OUT = AudioFormat.CHANNEL_OUT_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * One size serves the record read chunk, the mix chunk and, doubled, the AudioRecord buffer,
     * so recorded and mixed chunks are the same length.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG_IN, AUDIO_FORMAT);
    
    // 单例模式
    private static VoiceManager instance;
    
    // 录音相关
    private AudioRecord audioRecord;
    /**
     * volatile because the recording thread polls it while other threads start and stop recording.
     */
    private volatile boolean isRecording = false;
    
    // 播放相关
    private AudioTrack audioTrack;
    private volatile boolean isPlaying = false;
    
    // 音频流管理
    private ConcurrentHashMap<String, AudioStream> activeStreams = new ConcurrentHashMap<>();
    /**
     * The playback loop takes one thread for its lifetime and each startRecording call takes
     * another.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(5);
    
    // 音频混合相关
    private static final int MAX_SILENCE_TIME = 2000; // 2秒无语音认为说话结束
    private static final int VOICE_DETECTION_INTERVAL = 100; // 读取失败后等待100ms再试
    /**
     * Compared with the RMS of 16-bit samples, whose magnitude goes up to 32767.
     */
    private static final int SILENCE_THRESHOLD = 1000; // 静音阈值
    
    // 语音活动检测
    private long lastVoiceTime = 0;
    /**
     * Written only by detectVoiceActivity on the recording thread.
     */
    private boolean isVoiceActive = false;
    
    // 音频流数据结构
    private static class AudioStream {
        String yunvaId;
        /**
         * Bytes received and not yet mixed; receiveAudioData grows it and mixAudioStreams trims
         * its front, both while holding this object's lock.
         */
        byte[] buffer;
        long lastUpdateTime;
        /**
         * Set true on creation and on every receive and cleared nowhere in this class, so recency
         * of lastUpdateTime decides whether a stream is mixed or counted.
         */
        boolean isActive;
        
        AudioStream(String yunvaId) {
            this.yunvaId = yunvaId;
            this.buffer = new byte[0]; // 尚未播放的数据
            this.lastUpdateTime = System.currentTimeMillis();
            this.isActive = true;
        }
    }
    
    // 语音回调接口
    public interface VoiceCallback {
        void onAudioData(byte[] audioData, int length);
        void onVoiceActivityChanged(boolean isVoiceActive);
    }
    
    /**
     * Playback starts here rather than on demand, so incoming audio can be played as soon as the
     * instance exists.
     */
    private VoiceManager() {
        initAudioTrack();
    }
    
    /**
     * Double-checked locking keeps concurrent first callers from building two managers, each with
     * its own AudioTrack and threads.
     */
    public static VoiceManager getInstance() {
        if (instance == null) {
            synchronized (VoiceManager.class) {
                if (instance == null) {
                    instance = new VoiceManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 开始录音
     */
    public boolean startRecording(VoiceCallback callback) {
        // A second start while recording returns true and keeps the first callback; the new one is
        // ignored.
        if (isRecording) {
            return true;
        }
        
        try {
            audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNEL_CONFIG_IN,
                AUDIO_FORMAT,
                BUFFER_SIZE * 2
            );
            
            // A bad device or missing permission shows up as an uninitialised state, not an
            // exception, so the record is released and nulled to keep stopRecording from using it.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord初始化失败");
                audioRecord.release();
                audioRecord = null;
                return false;
            }
            
            audioRecord.startRecording();
            // The flag is set before the thread is queued so the recording loop's condition holds
            // when it starts.
            isRecording = true;
            
            // 启动录音线程
            executorService.execute(new RecordingRunnable(callback));
            
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "开始录音异常", e);
            return false;
        }
    }
    
    /**
     * 停止录音
     */
    public void stopRecording() {
        // Clearing the flag first, and then nulling audioRecord, ends the recording loop, which
        // rereads both on every pass.
        isRecording = false;
        
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            } catch (Exception e) {
                Log.e(TAG, "停止录音异常", e);
            }
        }
    }
    
    /**
     * 初始化音频播放器
     */
    private void initAudioTrack() {
        try {
            int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG_OUT, AUDIO_FORMAT);
            // STREAM_VOICE_CALL routes playback like a phone call rather than media audio.
            audioTrack = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                SAMPLE_RATE,
                CHANNEL_CONFIG_OUT,
                AUDIO_FORMAT,
                bufferSize,
                AudioTrack.MODE_STREAM
            );
            
            // If the track fails to initialise, isPlaying stays false and receiveAudioData drops
            // all incoming audio.
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.play();
                isPlaying = true;
                
                // 启动音频混合线程
                executorService.execute(new PlaybackRunnable());
            }
            
        } catch (Exception e) {
            Log.e(TAG, "初始化AudioTrack异常", e);
        }
    }
    
    /**
     * 接收远程语音数据
     */
    public void receiveAudioData(String yunvaId, byte[] audioData) {
        // Before playback starts, and after cleanup, incoming data is dropped instead of queued.
        if (!isPlaying) {
            return;
        }
        
        AudioStream stream = activeStreams.get(yunvaId);
        if (stream == null) {
            stream = new AudioStream(yunvaId);
            activeStreams.put(yunvaId, stream);
            Log.d(TAG, "添加新的音频流: " + yunvaId);
        }
        
        // Locking the stream keeps this append from interleaving with the mixer's read-and-trim of
        // the same buffer.
        synchronized (stream) {
            // 接在尚未播放的数据之后，整段保留
            byte[] queued = Arrays.copyOf(stream.buffer, stream.buffer.length + audioData.length);
            System.arraycopy(audioData, 0, queued, stream.buffer.length, audioData.length);
            stream.buffer = queued;
            stream.lastUpdateTime = System.currentTimeMillis();
            stream.isActive = true;
        }
    }
    
    /**
     * 音频混合播放线程
     */
    private class PlaybackRunnable implements Runnable {
        @Override
        public void run() {
            while (isPlaying) {
                try {
                    // 混合所有活跃的音频流
                    byte[] mixedAudio = mixAudioStreams();
                    
                    // In stream mode write blocks until the track accepts the data, so the track's
                    // pace and the 20 ms sleep together set the loop rate.
                    if (mixedAudio != null && audioTrack != null) {
                        // 播放混合后的音频
                        audioTrack.write(mixedAudio, 0, mixedAudio.length);
                    }
                    
                    // 控制播放频率
                    Thread.sleep(20); // 20ms
                    
                } catch (InterruptedException e) {
                    // Besides an interrupt, only isPlaying going false ends the loop, as cleanup
                    // does.
                    break;
                }
            }
        }
    }
    
    /**
     * 混合音频流
     */
    private byte[] mixAudioStreams() {
        // A fresh zeroed buffer each call, so a stream shorter than the chunk leaves silence in
        // the rest.
        byte[] mixedBuffer = new byte[BUFFER_SIZE];
        int activeCount = 0;
        // One timestamp serves the whole pass: streams idle over 3 s are removed from the map, and
        // those idle between 500 ms and 3 s stay but are skipped with their bytes kept.
        long currentTime = System.currentTimeMillis();
        
        // 清理超时的流
        activeStreams.entrySet().removeIf(entry -> 
            currentTime - entry.getValue().lastUpdateTime > 3000); // 3秒超时
        
        // 混合所有活跃的音频流
        for (AudioStream stream : activeStreams.values()) {
            if (stream.isActive && currentTime - stream.lastUpdateTime < 500) { // 500ms内有数据
                synchronized (stream) {
                    // 简单的音频混合算法
                    for (int i = 0; i < mixedBuffer.length && i < stream.buffer.length; i += 2) {
                        if (i + 1 < mixedBuffer.length && i + 1 < stream.buffer.length) {
                            // 将16位PCM数据混合
                            short sample1 = (short) ((mixedBuffer[i + 1] << 8) | (mixedBuffer[i] & 0xFF));
                            short sample2 = (short) ((stream.buffer[i + 1] << 8) | (stream.buffer[i] & 0xFF));
                            
                            // 叠加并限制范围
                            int mixed = sample1 + sample2;
                            // Clipping stops overflow from wrapping around: 30000 + 10000 = 40000
                            // is stored as 32767.
                            mixed = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
                            
                            // 写回混合缓冲区
                            mixedBuffer[i] = (byte) (mixed & 0xFF);
                            mixedBuffer[i + 1] = (byte) ((mixed >> 8) & 0xFF);
                        }
                    }
                    // 已混合的数据只播放一次，余下的留到下一轮
                    stream.buffer = Arrays.copyOfRange(stream.buffer,
                            Math.min(stream.buffer.length, mixedBuffer.length), stream.buffer.length);
                    // A recent stream counts even when its queue is empty, which yields a full
                    // chunk of silence; the trim above keeps a 3000-byte queue's last 1720 bytes
                    // when the chunk is 1280.
                    activeCount++;
                }
            }
        }
        
        // null when no stream had data in the last 500 ms, so nothing is written on that tick.
        return activeCount > 0 ? mixedBuffer : null;
    }
    
    /**
     * 录音线程
     */
    private class RecordingRunnable implements Runnable {
        private VoiceCallback callback;
        
        RecordingRunnable(VoiceCallback callback) {
            this.callback = callback;
        }
        
        @Override
        public void run() {
            // One array is reused for every read, so the callback must copy the bytes it wants to
            // keep before it returns.
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            AudioRecord record;
            
            // Reading audioRecord into a local each pass ends the loop once stopRecording nulls it
            // and avoids using it after it is nulled.
            while (isRecording && (record = audioRecord) != null) {
                bytesRead = record.read(buffer, 0, buffer.length);
                
                // read returns 0 or a negative error code when nothing was captured, and those
                // passes only wait.
                if (bytesRead > 0) {
                    // 语音活动检测
                    boolean wasVoiceActive = isVoiceActive;
                    boolean currentVoiceActive = detectVoiceActivity(buffer);
                    // The flag is compared before and after detection, so the callback fires only
                    // on changes between speaking and silent.
                    if (isVoiceActive != wasVoiceActive && callback != null) {
                        callback.onVoiceActivityChanged(isVoiceActive);
                    }
                    
                    // Only voiced chunks and chunks within the silence hangover reach onAudioData;
                    // longer silence is not forwarded.
                    if (currentVoiceActive) {
                        // 回调音频数据
                        if (callback != null) {
                            callback.onAudioData(buffer, bytesRead);
                        }
                    }
                } else {
                    // The blocking read paces the loop; only a failed read waits before the next.
                    try {
                        Thread.sleep(VOICE_DETECTION_INTERVAL);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * 语音活动检测
     */
    private boolean detectVoiceActivity(byte[] audioData) {
        // 计算音频能量
        long energy = 0;
        for (int i = 0; i < audioData.length; i += 2) {
            if (i + 1 < audioData.length) {
                short sample = (short) ((audioData[i + 1] << 8) | (audioData[i] & 0xFF));
                // A sample squared is at most 32768 × 32768 = 2^30, which still fits in an int
                // before being added to the long sum.
                energy += sample * sample;
            }
        }
        
        // RMS is the root of the mean square over samples (bytes / 2), e.g. every sample at ±2000
        // gives 2000, which is above the threshold.
        double rms = Math.sqrt(energy / (audioData.length / 2.0));
        boolean hasVoice = rms > SILENCE_THRESHOLD;
        
        long currentTime = System.currentTimeMillis();
        
        if (hasVoice) {
            lastVoiceTime = currentTime;
            if (!isVoiceActive) {
                isVoiceActive = true;
                Log.d(TAG, "检测到语音活动");
            }
            return true;
        } else {
            // 检查是否超过静音时间阈值
            if (isVoiceActive && (currentTime - lastVoiceTime) > MAX_SILENCE_TIME) {
                // For example, a last voiced chunk 2100 ms ago exceeds the 2000 ms limit and ends
                // the utterance.
                isVoiceActive = false;
                Log.d(TAG, "语音活动结束");
            }
            // 静音未超过阈值时仍算在说话，停顿不被剪掉
            return isVoiceActive;
        }
    }
    
    /**
     * 清理资源
     */
    public void cleanup() {
        // Recording stops first, then isPlaying is cleared so the playback loop leaves at its next
        // check.
        stopRecording();
        isPlaying = false;
        
        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            } catch (Exception e) {
                Log.e(TAG, "清理AudioTrack异常", e);
            }
        }
        
        activeStreams.clear();
        
        if (executorService != null && !executorService.isShutdown()) {
            // shutdown interrupts nothing; the running loops end through the flags cleared above.
            executorService.shutdown();
        }

        // The next getInstance starts a new manager with its own threads and player.
        instance = null;
    }
    
    /**
     * 获取当前活跃音频流数量
     */
    public int getActiveVoiceUserCount() {
        // Counts streams fed within the last second, a wider window than the 500 ms the mixer
        // uses.
        long currentTime = System.currentTimeMillis();
        int count = 0;
        
        for (AudioStream stream : activeStreams.values()) {
            if (stream.isActive && (currentTime - stream.lastUpdateTime) < 1000) {
                count++;
            }
        }
        
        return count;
    }
    
    /**
     * 获取指定用户的语音状态
     */
    public boolean isUserSpeaking(String yunvaId) {
        AudioStream stream = activeStreams.get(yunvaId);
        if (stream == null) {
            return false;
        }
        
        long currentTime = System.currentTimeMillis();
        // Uses the same one-second window as getActiveVoiceUserCount; an unknown id reads as not
        // speaking.
        return stream.isActive && (currentTime - stream.lastUpdateTime) < 1000;
    }
}
