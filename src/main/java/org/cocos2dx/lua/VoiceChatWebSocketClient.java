/*
 * Keeps a single OkHttp WebSocket to a chat-room server and turns its listener events into the
 * three-method WebSocketCallback. connect builds the URL from the room and user ids, starts the
 * socket asynchronously, then blocks the caller polling the isConnected flag for up to 5 seconds.
 * The flag is set only in onOpen and cleared by closing, closed, failure and disconnect, and the
 * send methods refuse to send while it is false. Incoming text frames go to the callback; incoming
 * binary frames are only logged.
 */
package org.cocos2dx.lua;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceChatWebSocketClient {
    private static final String TAG = "VoiceChatWebSocketClient";
    
    private OkHttpClient client;
    /**
     * Assigned as soon as newWebSocket returns and again in onOpen, so it can be non-null before
     * the connection is open; sends therefore also check isConnected.
     */
    private WebSocket webSocket;
    private boolean isConnected = false;
    private String serverUrl;
    /**
     * Replaced on every connect, and the listener reads this field rather than a captured copy, so
     * a newer connect redirects events from an older socket to the new callback.
     */
    private WebSocketCallback callback;
    
    /**
     * OkHttp invokes the listener, and so these methods, on its own socket thread, not on the
     * thread that called connect.
     */
    public interface WebSocketCallback {
        void onMessage(String message);
        void onError(String error);
        void onClose();
    }
    
    public VoiceChatWebSocketClient() {
        // setServerUrl overrides this value, but only for later connect calls.
        this.serverUrl = System.getProperty("mir.voice.ws.url", "ws://192.168.1.100:9501"); // 默认值，可通过setServerUrl覆盖
        
        // The 30-second ping keeps the socket alive, and a read timeout of 0 disables OkHttp's
        // idle read timeout, so a quiet room does not drop the connection.
        this.client = new OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }
    
    /**
     * 连接到聊天室
     */
    public boolean connect(String roomId, String userId, WebSocketCallback callback) {
        this.callback = callback;
        
        try {
            // The ids are inserted without URL encoding, e.g. room "r1" and user "u9" give
            // serverUrl + "?room_id=r1&yunva_id=u9", so serverUrl must not already contain a
            // query.
            String url = serverUrl + "?room_id=" + roomId + "&yunva_id=" + userId;
            
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            
            WebSocketListener listener = new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    Log.d(TAG, "WebSocket连接已建立");
                    // Setting the flag here is what ends the wait loop in connect.
                    isConnected = true;
                    VoiceChatWebSocketClient.this.webSocket = webSocket;
                }
                
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    Log.d(TAG, "收到消息: " + text);
                    if (VoiceChatWebSocketClient.this.callback != null) {
                        VoiceChatWebSocketClient.this.callback.onMessage(text);
                    }
                }
                
                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    // Binary frames from the server are discarded after logging.
                    Log.d(TAG, "收到二进制消息");
                }
                
                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    Log.d(TAG, "WebSocket正在关闭: " + reason);
                    // Clearing the flag here stops further sends at once, while onClose is
                    // reported only when the close completes in onClosed.
                    isConnected = false;
                }
                
                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    Log.d(TAG, "WebSocket已关闭: " + reason);
                    isConnected = false;
                    if (VoiceChatWebSocketClient.this.callback != null) {
                        VoiceChatWebSocketClient.this.callback.onClose();
                    }
                }
                
                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    Log.e(TAG, "WebSocket连接失败", t);
                    isConnected = false;
                    if (VoiceChatWebSocketClient.this.callback != null) {
                        // The throwable's message may be null, so onError can receive null.
                        VoiceChatWebSocketClient.this.callback.onError(t.getMessage());
                    }
                }
            };
            
            webSocket = client.newWebSocket(request, listener);
            
            // 等待连接建立
            int attempts = 0;
            // 50 checks 100 ms apart give the 5-second limit; an interrupt ends the wait early and
            // returns the flag as it is.
            while (!isConnected && attempts < 50) { // 5秒超时
                try {
                    Thread.sleep(100);
                    attempts++;
                } catch (InterruptedException e) {
                    break;
                }
            }
            
            // A timeout returns false but leaves the connection attempt running, so onOpen can
            // still set the flag after connect has returned.
            return isConnected;
            
        } catch (Exception e) {
            Log.e(TAG, "WebSocket连接异常", e);
            return false;
        }
    }
    
    /**
     * 发送消息
     */
    public boolean sendMessage(String message) {
        if (!isConnected || webSocket == null) {
            Log.w(TAG, "WebSocket未连接，无法发送消息");
            return false;
        }
        
        try {
            // OkHttp's send only queues the frame and returns at once; it returns false when the
            // socket is closing or its outgoing queue is full.
            return webSocket.send(message);
        } catch (Exception e) {
            Log.e(TAG, "发送消息异常", e);
            return false;
        }
    }
    
    /**
     * 发送二进制数据（语音数据）
     */
    public boolean sendBinaryData(byte[] data) {
        if (!isConnected || webSocket == null) {
            Log.w(TAG, "WebSocket未连接，无法发送二进制数据");
            return false;
        }
        
        try {
            ByteString byteString = ByteString.of(data);
            return webSocket.send(byteString);
        } catch (Exception e) {
            Log.e(TAG, "发送二进制数据异常", e);
            return false;
        }
    }

    /**
     * 发送心跳
     */
    public void sendHeartbeat() {
        // Unlike the other sends, a closed connection is skipped silently.
        if (!isConnected) {
            return;
        }
        
        try {
            JSONObject heartbeat = new JSONObject();
            // The frame is {"type":"heartbeat","data":{}}.
            heartbeat.put("type", "heartbeat");
            heartbeat.put("data", new JSONObject());
            sendMessage(heartbeat.toString());
        } catch (JSONException e) {
            Log.e(TAG, "发送心跳异常", e);
        }
    }
    
    /**
     * 断开连接
     */
    public void disconnect() {
        if (webSocket != null) {
            // Code 1000 is a normal closure; the listener's onClosed, and so callback.onClose, can
            // still fire afterwards if the close handshake completes.
            webSocket.close(1000, "客户端主动断开");
            webSocket = null;
        }
        // Cleared whether or not a socket existed, so isConnected reads false straight after this
        // call.
        isConnected = false;
    }
    
    /**
     * 检查连接状态
     */
    public boolean isConnected() {
        return isConnected;
    }
    
    /**
     * 设置服务器地址
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
