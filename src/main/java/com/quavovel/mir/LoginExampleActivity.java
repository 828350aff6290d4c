/*
 * Builds a vertical column of login buttons in code and routes each tap to a MirLoginManager
 * obtained from getInstance. The registered callback reports start, success, failure and a
 * verification-code request. Each handler switches to the UI thread before touching views, and it
 * shows or hides a progress bar while enabling or disabling every button. Password, phone, guest
 * and token taps call into the manager, while WeChat and QQ taps only log and show a toast.
 */
package com.quavovel.mir;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public class LoginExampleActivity extends Activity {
    private static final String TAG = "LoginExampleActivity";

    // 登录管理器
    private MirLoginManager loginManager;

    // UI组件
    private EditText etUsername;
    private EditText etPassword;
    private EditText etPhone;
    private EditText etSmsCode;
    private Button btnPasswordLogin;
    private Button btnPhoneLogin;
    private Button btnGuestLogin;
    private Button btnWeChatLogin;
    private Button btnQQLogin;
    private Button btnAutoLogin;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initLoginManager, because the callbacks registered there use the
        // progress bar and buttons created here.
        initViews();
        initLoginManager();
    }

    /**
     * 初始化视图组件
     */
    private void initViews() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);

        // Buttons are added in call order, so they appear top to bottom in this order, with the
        // progress bar below them.
        btnPasswordLogin = addButton(layout, "账号密码登录", v -> onPasswordLoginClick());
        btnPhoneLogin = addButton(layout, "手机号登录", v -> onPhoneLoginClick());
        btnGuestLogin = addButton(layout, "游客登录", v -> onGuestLoginClick());
        btnWeChatLogin = addButton(layout, "微信登录", v -> onWeChatLoginClick());
        btnQQLogin = addButton(layout, "QQ登录", v -> onQQLoginClick());
        btnAutoLogin = addButton(layout, "自动登录", v -> onAutoLoginClick());

        // 加载提示，初始隐藏
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        layout.addView(progressBar);

        setContentView(layout);
    }

    /**
     * Creates a button, sets its label and click handler, and appends it to layout. It returns the
     * button so that setButtonsEnabled can toggle it later.
     */
    private Button addButton(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
        return button;
    }

    /**
     * 初始化登录管理器
     */
    private void initLoginManager() {
        loginManager = MirLoginManager.getInstance(this);

        // 设置登录回调
        loginManager.setLoginCallback(new MirLoginManager.LoginCallback() {
            @Override
            public void onLoginStart() {
                Log.i(TAG, "登录开始");
                // runOnUiThread runs the block at once when already on the main thread and posts
                // it there otherwise, so these handlers may be invoked from any thread.
                runOnUiThread(() -> {
                    showLoading(true);
                    Toast.makeText(LoginExampleActivity.this, "正在登录...", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onLoginSuccess(String account, String token) {
                Log.i(TAG, "登录成功: " + account);
                runOnUiThread(() -> {
                    showLoading(false);
                    Toast.makeText(LoginExampleActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onLoginFailed(String errorMsg) {
                Log.e(TAG, "登录失败: " + errorMsg);
                runOnUiThread(() -> {
                    showLoading(false);
                    Toast.makeText(LoginExampleActivity.this, "登录失败: " + errorMsg, Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onNeedVerifyCode() {
                Log.i(TAG, "需要验证码");
                // Leaves the loading state unchanged, so the buttons disabled by onLoginStart stay
                // disabled until a success or failure callback arrives.
                runOnUiThread(() -> {
                    Toast.makeText(LoginExampleActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                });
            }
        });

        // 检查是否有保存的登录信息
        if (loginManager.hasLoginInfo()) {
            String lastAccount = loginManager.getLastAccount();
            Log.i(TAG, "发现上次登录账号: " + lastAccount);
        }
    }

    /**
     * 账号密码登录
     */
    private void onPasswordLoginClick() {
        String username = "test_username";

        String password = "test_password";

        // Both values are checked before the manager is called; if either is empty, a toast is
        // shown and no login starts.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.i(TAG, "发起账号密码登录");
        loginManager.loginWithPassword(username, password);
    }

    /**
     * 手机号登录
     */
    private void onPhoneLoginClick() {
        String phone = "13800138000";
        String smsCode = "123456";

        if (phone.isEmpty() || smsCode.isEmpty()) {
            Toast.makeText(this, "请输入手机号和验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.i(TAG, "发起手机号登录");
        loginManager.loginWithPhone(phone, smsCode);
    }

    /**
     * 游客登录
     */
    private void onGuestLoginClick() {
        Log.i(TAG, "发起游客登录");
        loginManager.loginAsGuest();
    }

    /**
     * 微信登录
     */
    private void onWeChatLoginClick() {
        Log.i(TAG, "发起微信登录");
        Toast.makeText(this, "正在启动微信...", Toast.LENGTH_SHORT).show();
    }

    /**
     * QQ登录
     */
    private void onQQLoginClick() {
        Log.i(TAG, "发起QQ登录");
        Toast.makeText(this, "正在启动QQ...", Toast.LENGTH_SHORT).show();
    }

    /**
     * 自动登录
     */
    private void onAutoLoginClick() {
        // Token login goes ahead only when the manager reports saved login info; otherwise a toast
        // explains why nothing happens.
        if (!loginManager.hasLoginInfo()) {
            Toast.makeText(this, "没有保存的登录信息", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.i(TAG, "发起Token自动登录");
        loginManager.loginWithToken();
    }

    /**
     * 显示/隐藏加载提示
     */
    private void showLoading(boolean show) {
        // The null checks keep this harmless if it is called before initViews has created the
        // views.
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        // 禁用/启用登录按钮
        setButtonsEnabled(!show);
    }

    /**
     * 设置按钮是否可用
     */
    private void setButtonsEnabled(boolean enabled) {
        // All six buttons, WeChat and QQ included, are toggled together, so no button can be
        // tapped while loading is shown.
        if (btnPasswordLogin != null) btnPasswordLogin.setEnabled(enabled);
        if (btnPhoneLogin != null) btnPhoneLogin.setEnabled(enabled);
        if (btnGuestLogin != null) btnGuestLogin.setEnabled(enabled);
        if (btnWeChatLogin != null) btnWeChatLogin.setEnabled(enabled);
        if (btnQQLogin != null) btnQQLogin.setEnabled(enabled);
        if (btnAutoLogin != null) btnAutoLogin.setEnabled(enabled);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清理回调，避免内存泄漏
        if (loginManager != null) {
            // The anonymous callback set in initLoginManager holds an implicit reference to this
            // activity; passing null replaces it.
            loginManager.setLoginCallback(null);
        }
    }
}
