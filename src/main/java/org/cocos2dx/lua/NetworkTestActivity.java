/*
 * A standalone screen for testing LoginStateManager's socket: it builds its views in code, reads a
 * host and a port, and asks LoginStateManager to connect, disconnect or report status. Connect and
 * disconnect each post a status check 2000 ms or 1000 ms later, on a Handler tied to the main
 * looper, so the label shows the socket state a moment after the request. All label text goes
 * through updateStatus, which posts to the UI thread.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NetworkTestActivity extends Activity {
    private static final String TAG = "NetworkTestActivity";
    
    private EditText editTextIP;
    private EditText editTextPort;
    private Button buttonConnect;
    private Button buttonDisconnect;
    private Button buttonStatus;
    private TextView textViewStatus;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 创建简单的UI布局
        setupUI();
        
        // 设置按钮事件
        setupEventListeners();
    }
    
    /**
     * This must run before setupEventListeners, because createLayout is what assigns the button
     * fields. Reversing the two calls in onCreate would throw a NullPointerException.
     */
    private void setupUI() {
        // 创建布局
        setContentView(createLayout());
    }
    
    private View createLayout() {
        // 创建垂直布局
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        
        // IP地址输入框
        editTextIP = new EditText(this);
        editTextIP.setHint("输入服务器IP地址");
        editTextIP.setText("192.168.10.8");  // 默认IP
        layout.addView(editTextIP);
        
        // 端口输入框
        editTextPort = new EditText(this);
        editTextPort.setHint("输入端口号");
        editTextPort.setText("7000");  // 默认端口
        // A numeric keyboard limits typed characters, but connectToServer still parses and checks
        // the text.
        editTextPort.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        layout.addView(editTextPort);
        
        // 连接按钮
        buttonConnect = new Button(this);
        buttonConnect.setText("连接服务器");
        layout.addView(buttonConnect);
        
        // 断开连接按钮
        buttonDisconnect = new Button(this);
        buttonDisconnect.setText("断开连接");
        layout.addView(buttonDisconnect);
        
        // 状态检查按钮
        buttonStatus = new Button(this);
        buttonStatus.setText("检查连接状态");
        layout.addView(buttonStatus);
        
        // 状态显示文本框
        textViewStatus = new TextView(this);
        textViewStatus.setText("状态: 未连接");
        textViewStatus.setPadding(0, 20, 0, 0);
        layout.addView(textViewStatus);
        
        return layout;
    }
    
    private void setupEventListeners() {
        // 连接按钮点击事件
        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectToServer();
            }
        });
        
        // 断开连接按钮点击事件
        buttonDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectFromServer();
            }
        });
        
        // 状态检查按钮点击事件
        buttonStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConnectionStatus();
            }
        });
    }
    
    private void connectToServer() {
        // Both inputs are trimmed, so whitespace-only input counts as empty and is rejected below.
        String ip = editTextIP.getText().toString().trim();
        String portStr = editTextPort.getText().toString().trim();
        
        if (ip.isEmpty()) {
            updateStatus("错误: 请输入IP地址");
            return;
        }
        
        if (portStr.isEmpty()) {
            updateStatus("错误: 请输入端口号");
            return;
        }
        
        try {
            // Text too large for an int, such as "99999999999", throws here and is reported by the
            // NumberFormatException branch.
            int port = Integer.parseInt(portStr);
            // The label first reads "connecting". The check posted 2000 ms later overwrites it
            // with the state isSocketConnected reports at that moment.
            updateStatus("正在连接到 " + ip + ":" + port + "...");
            
            Log.d(TAG, "Attempting to connect to " + ip + ":" + port);
            
            // 调用LoginStateManager的网络连接方法
            LoginStateManager.getInstance().startNetworkConnection(ip, port);
            
            // 延迟检查连接状态
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkConnectionStatus();
                }
            }, 2000);
            
        } catch (NumberFormatException e) {
            updateStatus("错误: 端口号格式不正确");
            Log.e(TAG, "Invalid port number: " + portStr, e);
        } catch (Exception e) {
            updateStatus("错误: 连接失败 - " + e.getMessage());
            Log.e(TAG, "Connection failed", e);
        }
    }
    
    private void disconnectFromServer() {
        try {
            // Same pattern as connectToServer, but the state is read again after 1000 ms.
            updateStatus("正在断开连接...");
            Log.d(TAG, "Disconnecting from server");
            
            // 调用LoginStateManager的断开连接方法
            LoginStateManager.getInstance().disconnectSocket();
            
            // 延迟检查连接状态
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkConnectionStatus();
                }
            }, 1000);
            
        } catch (Exception e) {
            updateStatus("错误: 断开连接失败 - " + e.getMessage());
            Log.e(TAG, "Disconnect failed", e);
        }
    }
    
    private void checkConnectionStatus() {
        try {
            // Exceptions from LoginStateManager are shown in the label instead of ending the
            // activity.
            boolean isConnected = LoginStateManager.getInstance().isSocketConnected();
            String status = isConnected ? "已连接" : "未连接";
            updateStatus("状态: " + status);
            Log.d(TAG, "Connection status: " + status);
        } catch (Exception e) {
            updateStatus("错误: 无法检查连接状态 - " + e.getMessage());
            Log.e(TAG, "Failed to check connection status", e);
        }
    }
    
    /**
     * The status is final so the runnable can capture it. Posting through runOnUiThread lets
     * delayed callbacks and other threads update the TextView; on the UI thread it runs at once.
     */
    private void updateStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewStatus.setText(status);
                Log.i(TAG, "Status updated: " + status);
            }
        });
    }
}
