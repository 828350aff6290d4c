/*
 * Shows a login dialog that either counts down three seconds and then logs in with saved
 * credentials, or shows an account or phone form whose submit button passes the typed values to
 * LoginStateManager.getInstance().onSDKLoginSuccess. onCreate picks the layout: the auto-login
 * layout when LoginStateManager reports saved data and the "auto_login" preference (default true)
 * is on, otherwise the normal form. The layout-switching methods call setContentView, then a setup
 * method that looks up the views, then setupListeners, which wires whatever views that setup left
 * non-null. The constructor stores the instance in a static field, so the static methods (toast,
 * minimize, restore, hide loading, close) act on the most recently constructed dialog from any
 * thread by posting work to the main looper.
 */
package org.cocos2dx.lua;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavovel.mir.MirAccountSDK;
import com.quavovel.mir.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * The view fields are re-pointed on every setContentView, so any field a layout lacks must be set
 * to null by its setup method, or setupListeners would wire a view from a layout that is no longer
 * shown.
 */
public class SDKLoginDialog extends Dialog {

    private static final String TAG = "SDKLoginDialog";
    
    // 登录类型常量
    private static final int LOGIN_TYPE_PHONE = 1;
    /**
     * currentLoginType holds one of these two values: it selects R.layout.login_phone or
     * R.layout.login in showNormalLoginLayout and which perform method btnLogin calls.
     */
    private static final int LOGIN_TYPE_ACCOUNT = 2;

    // 当前登录类型
    private int currentLoginType = LOGIN_TYPE_ACCOUNT; // 默认账号登录

    // 当前模式常量：1=登录模式，2=注册模式（仅账号登录使用）
    private static final int MODE_LOGIN = 1;
    private static final int MODE_REGISTER = 2;
    /**
     * Changed only by switchToLoginMode and switchToRegisterMode; while it is MODE_LOGIN, btnLogin
     * calls performPhoneLogin or performAccountLogin, otherwise the register variants.
     */
    private int currentMode = MODE_LOGIN;
    
    // 标记账号密码是否是随机生成的
    private boolean isAccountPasswordRandomGenerated = false;

    // UI组件
    private EditText etPhone;
    private EditText etSmsCode;
    private Button btnSendSms;
    private EditText etUsername;    // 用于账号登录
    private EditText etPassword;    // 用于账号登录
    private CheckBox cbAutoLogin;   // 自动登录复选框
    private ImageButton btnRandomAccount; // 随机生成账号密码按钮
    private Button btnLogin;
    /**
     * Declared as View so the TextView tv_phone_login can be stored here; only setOnClickListener
     * is called on it.
     */
    private View btnSwitchLogin;       // View类型，支持TextView
    private Button btnSwitchMode;      // 注册/登录模式切换（仅账号登录使用）
    private Button btnClose;
    private TextView tvStatus;
    private TextView tvTitle;
    private ProgressBar progressBar;
    private LinearLayout layoutLoading;

    // 登录界面布局容器
    private LinearLayout layoutLogin;
    private LinearLayout layoutPhoneLogin;
    private LinearLayout layoutAccountLogin;

    /**
     * Bound to the main looper, so the SMS and auto-login runnables posted here run on the UI
     * thread and may touch views directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so startSmsCountdown and stopSmsCountdown can remove the pending tick with
     * removeCallbacks.
     */
    private Runnable smsCountdownRunnable;
    /**
     * Set to null by stopAutoLoginCountdown, so a null value means no auto-login countdown is
     * pending.
     */
    private Runnable autoLoginRunnable; // 自动登录倒计时Runnable
    /**
     * Seconds left before the send-code button is enabled again; set to 60 by sendSmsCode and
     * decremented once per tick.
     */
    private int smsCountdown = 0;
    /**
     * Reset to 3 by startAutoLoginCountdown; performAutoLogin runs when the tick has brought it to
     * 0 or below.
     */
    private int autoLoginCountdown = 3; // 自动登录倒计时3秒
    private TextView tvAutoLoginStatus; // 自动登录状态显示
    private TextView tvCountdown; // 倒计时显示
    private ProgressBar progressAutoLogin; // 自动登录进度条
    private Button btnSwitchAccount; // 切换账号按钮
    private ImageView progressLoading; // 圆形加载动画
    private FrameLayout loadingOverlay; // 加载状态覆盖层
    /**
     * True while the auto_login layout is shown; set by showAutoLoginLayout and cleared by
     * showNormalLoginLayout.
     */
    private boolean isAutoLoginMode = false; // 标识是否为自动登录模式
    
    // 单例实例，用于静态方法访问
    private static SDKLoginDialog currentInstance;

    /**
     * Uses a translucent, title-less theme, and stores this instance in the static currentInstance
     * so the static methods can reach it; a later construction replaces the reference.
     */
    public SDKLoginDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        currentInstance = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window is configured before any setContentView call, and the layout methods called
        // below change its gravity again.
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            // 设置窗口大小为自适应内容
            window.setLayout(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            );
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it;
            // each setFlags call masks only its own bit, so both flags stay set.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            );
            // 接收窗口外部的触摸事件
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            );
        }

        // 检查是否有保存的账号和密码，如果有则显示自动登录布局
        if (hasSavedAccountAndPassword()) {
            // Both hasSavedAccountAndPassword conditions must hold: saved data from
            // LoginStateManager and the auto-login preference, which reads as true when it was
            // never saved.
            showAutoLoginLayout();
        } else {
            // 显示普通登录布局
            showNormalLoginLayout();
        }
    }
    
    /**
     * 显示自动登录布局
     */
    private void showAutoLoginLayout() {
        // Order matters: setContentView must run before setupAutoLoginViews looks up the views,
        // and the countdown starts last so its first display update finds tvCountdown.
        isAutoLoginMode = true;
        setContentView(R.layout.auto_login);
        
        // 设置窗口位置为上方居中
        Window window = getWindow();
        if (window != null) {
            // Pins the auto-login layout to the top centre; showNormalLoginLayout and
            // restoreFromFloatingWindow set the gravity back to CENTER.
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams params = window.getAttributes();
            params.y = 0; // 顶部位置
            window.setAttributes(params);
        }
        
        setupAutoLoginViews();
        setupAutoLoginListeners();
        startAutoLoginCountdown();
    }
    
    /**
     * 显示普通登录布局
     */
    private void showNormalLoginLayout() {
        // Also reached from the switch-account button, so it must undo the top gravity the
        // auto-login layout set.
        isAutoLoginMode = false;
        
        // 恢复窗口位置为居中
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            params.y = 0; // 居中位置
            window.setAttributes(params);
        }
        
        // 根据登录类型设置布局文件
        if (currentLoginType == LOGIN_TYPE_PHONE) {
            // 手机号登录布局
            setContentView(R.layout.login_phone);
            // Each setup method runs after its own setContentView because findViewById only
            // searches the current content view.
            setupPhoneLoginViews();
        } else {
            // 账号登录布局（默认）
            setContentView(R.layout.login);
            setupAccountLoginViews();
        }
        
        // Listeners are attached after the setup methods, so the setChecked and setText calls made
        // during setup do not fire the checkbox or text-change listeners.
        setupListeners();
    }
    
    /**
     * 设置账号登录视图
     */
    private void setupAccountLoginViews() {
        // 初始化布局文件中的视图
        btnLogin = findViewById(R.id.btn_login);
        // The login layout supplies the submit button, the phone-login link, both credential
        // fields, the auto-login checkbox, the random-account button and the loading overlay.
        Log.d(TAG, "btnLogin initialized: " + (btnLogin != null));
        
        btnSwitchLogin = findViewById(R.id.tv_phone_login); // 使用TextView
        Log.d(TAG, "btnSwitchLogin (tv_phone_login) initialized: " + (btnSwitchLogin != null));
        
        etUsername = findViewById(R.id.et_username);
        Log.d(TAG, "etUsername initialized: " + (etUsername != null));
        
        etPassword = findViewById(R.id.et_password);
        Log.d(TAG, "etPassword initialized: " + (etPassword != null));
        
        // 初始化自动登录复选框
        cbAutoLogin = findViewById(R.id.cb_auto_login);
        Log.d(TAG, "cbAutoLogin initialized: " + (cbAutoLogin != null));
        // The checkbox shows the saved preference, which is true when the key was never written;
        // setupListeners attaches its listener later, so this setChecked does not save anything.
        if (cbAutoLogin != null) {
            // 设置默认状态 - 默认开启自动登录
            boolean autoLoginEnabled = isAutoLoginEnabled();
            cbAutoLogin.setChecked(autoLoginEnabled);
            Log.d(TAG, "自动登录复选框设置为保存的状态: " + autoLoginEnabled);
        }
        
        // 初始化随机生成按钮（如果存在）
        btnRandomAccount = findViewById(R.id.btn_random_account);
        Log.d(TAG, "btnRandomAccount initialized: " + (btnRandomAccount != null));
        
        // 初始化logo
        ImageView logoImage = findViewById(R.id.logo);
        Log.d(TAG, "logo initialized: " + (logoImage != null));
        
        // 初始化loading覆盖层和动画
        loadingOverlay = findViewById(R.id.loading_overlay);
        progressLoading = findViewById(R.id.progress_loading);
        Log.d(TAG, "Loading overlay initialized: " + (loadingOverlay != null));
        
        // 初始化不存在的视图为null，避免空指针异常
        btnClose = null;
        // These views are absent from R.layout.login; nulling them makes setupListeners,
        // clearInputs and stopSmsCountdown skip them instead of touching views from the phone
        // layout.
        btnSwitchMode = null;
        btnSendSms = null;
        etPhone = null;
        etSmsCode = null;
        tvStatus = null;
        // loadSavedAccountAndPassword then fills etUsername and etPassword, which this method has
        // just looked up.
        tvTitle = null;
        
        // 加载保存的账号密码
        loadSavedAccountAndPassword();
    }
    
    /**
     * 设置手机号登录视图
     */
    private void setupPhoneLoginViews() {
        // 初始化布局文件中的视图
        btnLogin = findViewById(R.id.btn_login);
        Log.d(TAG, "btnLogin initialized: " + (btnLogin != null));
        
        // The phone layout reuses the close-less structure, so btnClose stays null and the only
        // exits are logging in or switching back to account login.
        btnClose = null; // 手机号布局中没有关闭按钮
        btnSwitchLogin = findViewById(R.id.tv_phone_login); // 使用TextView返回账号登录
        Log.d(TAG, "btnSwitchLogin (tv_phone_login) initialized: " + (btnSwitchLogin != null));
        
        btnSwitchMode = null; // 手机号布局中没有注册/登录切换按钮
        btnSendSms = findViewById(R.id.btn_sendmsg); // 发送验证码按钮
        Log.d(TAG, "btnSendSms (btn_sendmsg) initialized: " + (btnSendSms != null));
        
        // The phone layout uses the same IDs as the account layout, so the phone and code fields
        // are looked up as et_username and et_password.
        etPhone = findViewById(R.id.et_username); // 复用et_username作为手机号输入框
        Log.d(TAG, "etPhone (et_username) initialized: " + (etPhone != null));
        
        // The SMS code lands in the password field; performPhoneLogin passes this code as the
        // second, password-position argument of onSDKLoginSuccess.
        etSmsCode = findViewById(R.id.et_password); // 复用et_password作为验证码输入框
        Log.d(TAG, "etSmsCode (et_password) initialized: " + (etSmsCode != null));
        
        // 初始化自动登录复选框
        cbAutoLogin = findViewById(R.id.cb_auto_login);
        Log.d(TAG, "cbAutoLogin initialized: " + (cbAutoLogin != null));
        if (cbAutoLogin != null) {
            // 设置默认状态 - 默认开启自动登录
            boolean autoLoginEnabled = isAutoLoginEnabled();
            cbAutoLogin.setChecked(autoLoginEnabled);
            Log.d(TAG, "自动登录复选框设置为保存的状态: " + autoLoginEnabled);
        }
        
        tvStatus = null; // 手机号布局中没有状态显示
        tvTitle = null; // 手机号布局中没有标题
        
        // 初始化loading覆盖层和动画
        loadingOverlay = findViewById(R.id.loading_overlay);
        progressLoading = findViewById(R.id.progress_loading);
        Log.d(TAG, "Loading overlay initialized: " + (loadingOverlay != null));
    }

    /**
     * Builds the phone form in code: a phone field, then a horizontal row holding the code field
     * and the send button, with 10 and 20 pixel bottom margins.
     */
    private void createPhoneLoginLayout() {
        // 创建手机号登录布局
        layoutPhoneLogin = new LinearLayout(getContext());
        layoutPhoneLogin.setOrientation(LinearLayout.VERTICAL);
        
        // 手机号输入框
        etPhone = new EditText(getContext());
        etPhone.setHint("请输入手机号");
        etPhone.setTextColor(Color.BLACK);
        etPhone.setHintTextColor(Color.GRAY);
        etPhone.setPadding(20, 15, 20, 15);
        etPhone.setBackgroundColor(Color.WHITE);
        etPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        phoneParams.setMargins(0, 0, 0, 10);
        layoutPhoneLogin.addView(etPhone, phoneParams);
        
        // 验证码输入框和发送按钮的水平布局
        LinearLayout smsLayout = new LinearLayout(getContext());
        smsLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        // 验证码输入框
        etSmsCode = new EditText(getContext());
        etSmsCode.setHint("验证码");
        etSmsCode.setTextColor(Color.BLACK);
        etSmsCode.setHintTextColor(Color.GRAY);
        etSmsCode.setPadding(20, 15, 20, 15);
        etSmsCode.setBackgroundColor(Color.WHITE);
        etSmsCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        // Width 0 with weight 1 makes the code field take all of the row's width that the
        // wrap-content send button does not use.
        LinearLayout.LayoutParams smsCodeParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        );
        smsLayout.addView(etSmsCode, smsCodeParams);
        
        // 发送验证码按钮
        btnSendSms = new Button(getContext());
        btnSendSms.setText("发送验证码");
        btnSendSms.setTextColor(Color.WHITE);
        btnSendSms.setBackgroundColor(Color.parseColor("#4CAF50"));
        btnSendSms.setPadding(20, 10, 20, 10);
        
        LinearLayout.LayoutParams smsBtnParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        smsBtnParams.setMargins(10, 0, 0, 0);
        smsLayout.addView(btnSendSms, smsBtnParams);
        
        LinearLayout.LayoutParams smsLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        smsLayoutParams.setMargins(0, 0, 0, 20);
        layoutPhoneLogin.addView(smsLayout, smsLayoutParams);
        
        // 将手机号登录布局添加到主布局
        layoutLogin.addView(layoutPhoneLogin);
    }

    /**
     * Builds the account form in code with the same styling as the phone form: the username field,
     * then a password field using the password input variation.
     */
    private void createAccountLoginLayout() {
        // 创建账号登录布局
        layoutAccountLogin = new LinearLayout(getContext());
        layoutAccountLogin.setOrientation(LinearLayout.VERTICAL);
        
        // 用户名输入框
        etUsername = new EditText(getContext());
        etUsername.setHint("请输入用户名");
        etUsername.setTextColor(Color.BLACK);
        etUsername.setHintTextColor(Color.GRAY);
        etUsername.setPadding(20, 15, 20, 15);
        etUsername.setBackgroundColor(Color.WHITE);
        etUsername.setInputType(InputType.TYPE_CLASS_TEXT);
        
        LinearLayout.LayoutParams usernameParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        usernameParams.setMargins(0, 0, 0, 10);
        layoutAccountLogin.addView(etUsername, usernameParams);
        
        // 密码输入框
        etPassword = new EditText(getContext());
        etPassword.setHint("请输入密码");
        etPassword.setTextColor(Color.BLACK);
        etPassword.setHintTextColor(Color.GRAY);
        etPassword.setPadding(20, 15, 20, 15);
        etPassword.setBackgroundColor(Color.WHITE);
        // Combining TYPE_TEXT_VARIATION_PASSWORD with TYPE_CLASS_TEXT is what masks the typed
        // characters.
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        passwordParams.setMargins(0, 0, 0, 20);
        layoutAccountLogin.addView(etPassword, passwordParams);
        
        // 将账号登录布局添加到主布局
        layoutLogin.addView(layoutAccountLogin);
    }

    /**
     * Rebuilds the whole content view; the text typed in the old layout is not carried over
     * because the fields are new view objects.
     */
    private void switchToPhoneLogin() {
        currentLoginType = LOGIN_TYPE_PHONE;
        setContentView(R.layout.login_phone);
        setupPhoneLoginViews();
        setupListeners();
    }

    /**
     * setupAccountLoginViews reloads the saved credentials, so switching back refills the username
     * and password from LoginStateManager.
     */
    private void switchToAccountLogin() {
        currentLoginType = LOGIN_TYPE_ACCOUNT;
        setContentView(R.layout.login);
        setupAccountLoginViews();
        setupListeners();
    }

    /**
     * Dereferences tvTitle, btnLogin and btnSwitchMode without null checks, so it requires a
     * layout that provides all three; it also clears every input field.
     */
    private void switchToLoginMode() {
        currentMode = MODE_LOGIN;
        tvTitle.setText(currentLoginType == LOGIN_TYPE_PHONE ? "手机号登录" : "账号登录");
        btnLogin.setText("登录");
        btnSwitchMode.setText("切换到注册");
        
        // 清空输入框
        clearInputs();
    }

    /**
     * Mirrors switchToLoginMode, but sets MODE_REGISTER so the next btnLogin click goes to the
     * register methods.
     */
    private void switchToRegisterMode() {
        currentMode = MODE_REGISTER;
        tvTitle.setText(currentLoginType == LOGIN_TYPE_PHONE ? "手机号注册" : "账号注册");
        btnLogin.setText("注册");
        btnSwitchMode.setText("切换到登录");
        
        // 清空输入框
        clearInputs();
    }

    /**
     * Null checks let this run on either layout, because each setup method nulls the fields its
     * layout lacks.
     */
    private void clearInputs() {
        if (etPhone != null) etPhone.setText("");
        if (etSmsCode != null) etSmsCode.setText("");
        if (etUsername != null) etUsername.setText("");
        if (etPassword != null) etPassword.setText("");
    }

    /**
     * 随机生成账号和密码
     */
    private void generateRandomAccountAndPassword() {
        // The account uses only the 62 letters and digits; the password also draws from 7 symbols,
        // so each character comes from 69.
        String randomAccount = generateRandomString(8, true); // 生成8位随机账号（不含特殊字符）
        String randomPassword = generateRandomString(8, false); // 生成8位随机密码（含特殊字符）

        if (etUsername != null) {
            etUsername.setText(randomAccount);
        }
        if (etPassword != null) {
            // Switching the input type to plain TYPE_CLASS_TEXT shows the generated password
            // unmasked; it stays visible until the layout is rebuilt by setContentView.
            etPassword.setText(randomPassword);
            // 以明文显示生成的密码
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // The flag is set only after both setText calls, so the text watchers that fire on those
        // calls cannot clear it during generation.
        Log.d(TAG, "Generated random account: " + randomAccount);
        Log.d(TAG, "Generated random password, length=" + randomPassword.length());
        
        // 标记为随机生成
        isAccountPasswordRandomGenerated = true;
        Log.d(TAG, "账号密码已标记为随机生成");
        
        Toast.makeText(getContext(), "已生成随机账号和密码", Toast.LENGTH_SHORT).show();
    }

    /**
     * 生成指定长度的随机字符串
     * @param length 字符串长度
     * @param basicOnly 是否只包含基本字符（字母数字），不含特殊字符
     * @return 随机生成的字符串
     */
    private String generateRandomString(int length, boolean basicOnly) {
        String basicChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        String specialChars = "!@#$%&*";
        String allChars = basicOnly ? basicChars : basicChars + specialChars;
        
        // nextInt(n) returns 0 to n-1, so each index is valid; for basicOnly, n is 62 and index 61
        // picks '9'.
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(allChars.length());
            sb.append(allChars.charAt(index));
        }
        return sb.toString();
    }

    /**
     * Every block checks for null because each layout supplies only some of these views, and the
     * setup methods null the rest.
     */
    private void setupListeners() {
        // 注册/登录模式切换（仅账号登录使用）
        if (btnSwitchMode != null) {
            // Toggles between the two modes; each switch also clears the inputs.
            btnSwitchMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentMode == MODE_LOGIN) {
                        switchToRegisterMode();
                    } else {
                        switchToLoginMode();
                    }
                }
            });
        }

        // 登录类型切换
        if (btnSwitchLogin != null) {
            // Flips between the two login types, each switch rebuilding the content view and
            // calling setupListeners again for the new views.
            btnSwitchLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentLoginType == LOGIN_TYPE_PHONE) {
                        switchToAccountLogin();
                    } else {
                        switchToPhoneLogin();
                    }
                }
            });
        }

        // 发送验证码（仅手机号登录）
        if (btnSendSms != null) {
            btnSendSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendSmsCode();
                }
            });
        }

        // 登录/注册按钮
        if (btnLogin != null) {
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dispatches on both currentMode and currentLoginType, giving four possible
                    // actions.
                    if (currentMode == MODE_LOGIN) {
                        // 登录模式
                        if (currentLoginType == LOGIN_TYPE_PHONE) {
                            performPhoneLogin();
                        } else {
                            performAccountLogin();
                        }
                    } else {
                        // 注册模式
                        if (currentLoginType == LOGIN_TYPE_PHONE) {
                            performPhoneRegister();
                        } else {
                            performAccountRegister();
                        }
                    }
                }
            });
        }

        // 关闭按钮
        if (btnClose != null) {
            // Reports a failure to LoginStateManager before dismissing, so the listener's state is
            // updated before the dialog closes.
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginStateManager.getInstance().onSDKLoginFailure("用户选择稍后登录");
                    dismiss();
                }
            });
        }

        // 随机生成账号和密码按钮
        if (btnRandomAccount != null) {
            btnRandomAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    generateRandomAccountAndPassword();
                }
            });
        }

        // 监听用户手动输入账号和密码，清除随机生成标记
        if (etUsername != null) {
            etUsername.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                
                // The flag is cleared only by a pure insertion (count > 0, before == 0): typing
                // one character into the field gives before 0 and count 1 and clears it. A
                // deletion gives count 0 and a setText over 8 existing characters gives before 8,
                // so neither clears it.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 用户手动输入时，清除随机生成标记
                    if (count > 0 && before == 0 && isAccountPasswordRandomGenerated) {
                        Log.d(TAG, "用户手动输入账号，清除随机生成标记");
                        isAccountPasswordRandomGenerated = false;
                    }
                }
                
                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        if (etPassword != null) {
            etPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 用户手动输入时，清除随机生成标记
                    if (count > 0 && before == 0 && isAccountPasswordRandomGenerated) {
                        Log.d(TAG, "用户手动输入密码，清除随机生成标记");
                        isAccountPasswordRandomGenerated = false;
                    }
                }
                
                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        // 自动登录复选框监听
        if (cbAutoLogin != null) {
            // Every user toggle writes the preference immediately, so unticking disables
            // auto-login on the next launch even without a login.
            cbAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "自动登录复选框状态改变: " + isChecked);
                    saveAutoLoginPreference(isChecked);
                }
            });
        }

        // 设置窗口不可关闭（除了通过我们的按钮）
        setCanceledOnTouchOutside(false);
        // With both set to false, the back key and outside touches cannot close the dialog; it
        // closes through dismiss calls made in code.
        setCancelable(false);
    }

    /**
     * 自动填充手机号
     */
    private void autoFillPhone() {
        // 在后台线程获取手机号，避免阻塞UI
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The SDK call runs on a new thread, and the result is posted through the
                // main-looper handler because EditText must be updated on the UI thread.
                try {
                    final String phone = MirAccountSDK.getPhoneNumber();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing is filled when the result is empty or etPhone is null, as it
                            // is while the account layout is shown.
                            if (!TextUtils.isEmpty(phone) && etPhone != null) {
                                etPhone.setText(phone);
                                Log.d(TAG, "自动填充手机号: " + phone);
                            }
                        }
                    });
                } catch (Exception e) {
                    // An exception from the SDK call is only logged; the field is left as it is.
                    Log.e(TAG, "获取手机号失败", e);
                }
            }
        }).start();
    }

    /**
     * 发送验证码
     */
    private void sendSmsCode() {
        // Checks only for an empty value and an 11-character length, then disables the button,
        // starts the 60-second countdown and shows the sent toast.
        String phone = etPhone.getText().toString().trim();
        
        if (TextUtils.isEmpty(phone)) {
            showToast("请输入手机号");
            return;
        }
        
        if (phone.length() != 11) {
            showToast("请输入正确的手机号");
            return;
        }
        
        // 禁用按钮并开始倒计时
        if (btnSendSms != null) {
            // The button stays disabled until the countdown reaches 0 or stopSmsCountdown runs.
            btnSendSms.setEnabled(false);
        }
        smsCountdown = 60;
        startSmsCountdown();
        
        showToast("验证码已发送");
    }

    /**
     * 手机号登录
     */
    private void performPhoneLogin() {
        // Requires only a non-empty phone and code; unlike performPhoneRegister it does not apply
        // the phone pattern or the 6-digit code check.
        String phone = etPhone.getText().toString().trim();
        String smsCode = etSmsCode.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {
            showToast("请输入手机号");
            return;
        }
        
        if (TextUtils.isEmpty(smsCode)) {
            showToast("请输入验证码");
            return;
        }

        // 显示登录进度 - 设置加载状态并禁用按钮
        showLoading(true);
        
        // 立即触发登录成功回调
        LoginStateManager.getInstance().onSDKLoginSuccess(phone, smsCode, "", "", phone, smsCode);
    }

    /**
     * 账号登录
     */
    private void performAccountLogin() {
        // Both values are trimmed before checking, so "  ab  " counts as 2 characters and fails
        // the 4-character minimum.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if (TextUtils.isEmpty(username)) {
            showToast("请输入用户名");
            return;
        }
        
        // The checks run in order and stop at the first failure: empty name, empty password, name
        // under 4 characters, then password under 6.
        if (TextUtils.isEmpty(password)) {
            showToast("请输入密码");
            return;
        }
        
        // 验证用户名格式
        if (username.length() < 4) {
            showToast("用户名长度至少4位");
            return;
        }
        
        // 验证密码长度
        if (password.length() < 6) {
            showToast("密码长度至少6位");
            return;
        }

        // 显示登录进度 - 设置加载状态并禁用按钮
        showLoading(true);
        
        // 检查是否选择自动登录
        boolean isAutoLogin = cbAutoLogin != null && cbAutoLogin.isChecked();
        
        // 立即触发登录成功回调
        LoginStateManager.getInstance().onSDKLoginSuccess(username, password, "", "", username, password);
        
        // 如果勾选了自动登录，保存到本地
        if (isAutoLogin) {
            // The preference is written after the success callback; an unticked box writes nothing
            // here, because its change listener already saved false.
            saveAutoLoginPreference(true);
            Log.d(TAG, "用户选择自动登录，已保存标记");
        }
        
        // 账号密码随机生成时不进行截图
        if (isAccountPasswordRandomGenerated) {
            // The random-generation flag only changes what is logged here.
            Log.d(TAG, "账号为随机生成，但登录操作不进行截图");
        }
    }

    /**
     * 手机号注册
     */
    private void performPhoneRegister() {
        // Validates in order: non-empty phone, isValidPhone pattern, non-empty code, then an exact
        // 6-character code; then it reports success through the same callback as phone login.
        String phone = etPhone.getText().toString().trim();
        String smsCode = etSmsCode.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {
            showToast("请输入手机号");
            return;
        }
        // An 11-digit number starting with 13 passes; one starting with 12 fails, because the
        // second digit must be 3 to 9.
        if (!isValidPhone(phone)) {
            showToast("请输入正确的手机号");
            return;
        }
        if (TextUtils.isEmpty(smsCode)) {
            showToast("请输入验证码");
            return;
        }
        // Only the length is checked, so six letters would also pass this test.
        if (smsCode.length() != 6) {
            showToast("验证码应为6位数字");
            return;
        }

        // 显示注册进度 - 设置加载状态并禁用按钮
        showLoading(true);
        
        // 立即触发注册成功回调
        LoginStateManager.getInstance().onSDKLoginSuccess(phone, smsCode, "", "", phone, smsCode);
    }

    /**
     * 账号注册
     */
    private void performAccountRegister() {
        // Applies the same checks as performAccountLogin, plus the pattern check below, which also
        // caps the name at 20 characters.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        
        if (TextUtils.isEmpty(username)) {
            showToast("请输入用户名");
            return;
        }
        
        // A password of fewer than 6 characters stops here before the username pattern check.
        if (TextUtils.isEmpty(password)) {
            showToast("请输入密码");
            return;
        }
        
        // 验证用户名格式
        if (username.length() < 4) {
            showToast("用户名长度至少4位");
            return;
        }
        
        // 验证密码长度
        if (password.length() < 6) {
            showToast("密码长度至少6位");
            return;
        }
        
        // 验证用户名格式（只允许字母、数字、下划线）
        if (!username.matches("^[a-zA-Z0-9_]{4,20}$")) {
            // Reached for names with spaces or other characters outside letters, digits and
            // underscore, or longer than 20, since the earlier checks already enforce 4 or more.
            showToast("用户名只能包含字母、数字和下划线，4-20位");
            return;
        }

        // 显示注册进度 - 设置加载状态并禁用按钮
        showLoading(true);
        
        // 立即触发注册成功回调
        LoginStateManager.getInstance().onSDKLoginSuccess(username, password, "", "", username, password);
        // The toast follows the callback; the auto-login preference is not written on this path.
        showToast("注册成功，自动登录");
    }

    /**
     * 显示加载状态
     */
    private void showLoading(boolean show) {
        // Every view is null-checked because either layout may lack the overlay, and any exception
        // is logged instead of escaping into the click handler.
        try {
            if (show) {
                // 显示加载状态 - 禁用登录按钮
                if (btnLogin != null) {
                    // Disabling the button stops a second submit while the loading state is shown.
                    btnLogin.setEnabled(false);
                    btnLogin.setText("正在登录...");
                }
                
                // 显示圆形加载动画覆盖层
                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.VISIBLE);
                    Log.d(TAG, "Loading overlay显示成功");
                } else {
                    Log.w(TAG, "Loading overlay为null");
                }
                
                // 启动旋转动画
                if (progressLoading != null) {
                    // startRotationAnimation makes the overlay image rotate once per second until
                    // stopRotationAnimation clears it.
                    startRotationAnimation();
                }
                
                Log.d(TAG, "显示加载状态 - 按钮和动画已更新");
            } else {
                // 隐藏加载状态
                if (btnLogin != null) {
                    // The button text is reset to "登录" even when the form was in register mode.
                    btnLogin.setEnabled(true);
                    btnLogin.setText("登录");
                }
                
                // 隐藏loading覆盖层
                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.GONE);
                    Log.d(TAG, "Loading overlay隐藏成功");
                }
                
                // 停止旋转动画
                if (progressLoading != null) {
                    stopRotationAnimation();
                }
                
                Log.d(TAG, "隐藏加载状态 - 按钮和动画已恢复正常");
            }
        } catch (Exception e) {
            Log.e(TAG, "设置加载状态失败", e);
        }
    }
    
    /**
     * 显示带文字的加载状态
     */
    private void showLoadingWithText(String text) {
        // The text is set before showLoading so it is in place when the overlay becomes visible.
        setLoadingText(text);
        showLoading(true);
    }
    
    /**
     * 设置加载文字（空实现）
     */
    private void setLoadingText(String text) {
    }

    /**
     * 创建ProgressBar
     */
    private void createProgressBar() {
        // 在主线程创建ProgressBar
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs in a posted runnable, so btnLogin is read when the runnable runs, not
                    // when createProgressBar was called.
                    progressBar = new ProgressBar(getContext());
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.GONE); // 初始隐藏
                    
                    // 将ProgressBar添加到登录按钮的父容器中
                    // 先尝试找到登录按钮的父容器
                    ViewGroup buttonContainer = null;
                    // Only a button that is already attached to a ViewGroup gives a container;
                    // otherwise the progress bar is dropped below.
                    if (btnLogin != null && btnLogin.getParent() instanceof ViewGroup) {
                        buttonContainer = (ViewGroup) btnLogin.getParent();
                        Log.d(TAG, "找到登录按钮的父容器: " + buttonContainer.getClass().getSimpleName());
                    }
                    
                    if (buttonContainer != null) {
                        // 将ProgressBar添加到登录按钮的同一个容器中，放在按钮的下面
                        ViewGroup.LayoutParams progressParams;
                        // LinearLayout params can carry gravity and margins, so the bar is centred
                        // with 30-pixel gaps above and below; other containers get plain
                        // wrap-content params.
                        if (buttonContainer instanceof LinearLayout) {
                            progressParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                            ((LinearLayout.LayoutParams) progressParams).gravity = Gravity.CENTER;
                            ((LinearLayout.LayoutParams) progressParams).topMargin = 30;
                            ((LinearLayout.LayoutParams) progressParams).bottomMargin = 30;
                        } else {
                            progressParams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                        }
                        
                        // 找到登录按钮的索引，将ProgressBar插入到按钮后面
                        int buttonIndex = -1;
                        // Finds the button's position by identity; if it sits at index 2, the bar
                        // is inserted at index 3, directly after it.
                        for (int i = 0; i < buttonContainer.getChildCount(); i++) {
                            if (buttonContainer.getChildAt(i) == btnLogin) {
                                buttonIndex = i;
                                break;
                            }
                        }
                        
                        if (buttonIndex >= 0) {
                            buttonContainer.addView(progressBar, buttonIndex + 1, progressParams);
                            Log.d(TAG, "ProgressBar创建成功并添加到登录按钮后面");
                        } else {
                            buttonContainer.addView(progressBar, progressParams);
                            Log.d(TAG, "ProgressBar创建成功并添加到容器末尾");
                        }
                    } else {
                        // Setting progressBar back to null means later code finds no half-attached
                        // bar.
                        Log.w(TAG, "未找到合适的容器来添加ProgressBar，登录按钮可能还未初始化");
                        progressBar = null;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "创建ProgressBar失败", e);
                    progressBar = null;
                }
            }
        });
    }

    private void startSmsCountdown() {
        // A countdown still running from an earlier send stops, so only one ticks.
        if (smsCountdownRunnable != null) {
            handler.removeCallbacks(smsCountdownRunnable);
        }
        smsCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick shows the current value and then decrements it: starting from 60, the
                // button reads 60 at the first tick and 1 at the sixtieth, and the tick after that
                // re-enables it about 60 seconds after sending.
                if (smsCountdown > 0) {
                    if (btnSendSms != null) {
                        btnSendSms.setText("重新发送(" + smsCountdown + ")");
                    }
                    smsCountdown--;
                    // Re-posting itself one second later keeps the countdown going; the else
                    // branch ends it by not posting again.
                    handler.postDelayed(this, 1000);
                } else {
                    if (btnSendSms != null) {
                        btnSendSms.setText("发送验证码");
                        btnSendSms.setEnabled(true);
                    }
                }
            }
        };
        // The first tick runs as soon as the main looper reaches it, so the label changes without
        // a one-second delay.
        handler.post(smsCountdownRunnable);
    }

    /**
     * Also called from onStop, so closing or hiding the dialog leaves no pending tick and the
     * button enabled again.
     */
    private void stopSmsCountdown() {
        if (smsCountdownRunnable != null) {
            handler.removeCallbacks(smsCountdownRunnable);
        }
        // Resetting the counter means a tick that was already dequeued still takes the else branch
        // and does not re-post.
        smsCountdown = 0;
        if (btnSendSms != null) {
            btnSendSms.setText("发送验证码");
            btnSendSms.setEnabled(true);
        }
    }

    private boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) return false;
        // Requires exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more
        // digits.
        return phone.matches("^1[3-9]\\d{9}$");
    }

    /**
     * Uses the dialog's context, so this must be called on the main thread; showToastStatic posts
     * to it for callers on other threads.
     */
    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
    
    // 静态Toast方法
    public static void showToastStatic(final String message) {
        // The instance is captured before posting, so a later closeDialog that nulls
        // currentInstance does not affect this runnable.
        final SDKLoginDialog instance = currentInstance;
        if (instance != null) {
            try {
                // 确保在主线程中执行UI操作
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the toast when the captured dialog is no longer showing; with no
                        // instance at all, nothing is posted.
                        if (instance != null && instance.isShowing()) {
                            instance.showToast(message);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "显示Toast失败: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onStop() {
        // Stops both countdowns so neither can fire after the dialog stops, including a pending
        // performAutoLogin.
        super.onStop();
        // 清理倒计时
        stopSmsCountdown();
        stopAutoLoginCountdown();
    }
    
    /**
     * 静态方法最小化Dialog到浮窗
     */
    public static void minimizeToFloatingWindow() {
        // Callable from any thread: it runs doMinimize directly on the main thread and posts it
        // otherwise; nothing happens unless the dialog exists and is showing.
        Log.d(TAG, "minimizeToFloatingWindow called");
        if (currentInstance != null) {
            Log.d(TAG, "currentInstance exists, isShowing: " + currentInstance.isShowing());
            if (currentInstance.isShowing()) {
                // 确保在主线程中执行UI操作
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Log.d(TAG, "Already on main thread, calling doMinimize directly");
                    doMinimize();
                } else {
                    Log.d(TAG, "Not on main thread, posting to main thread");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            doMinimize();
                        }
                    });
                }
            } else {
                Log.w(TAG, "Dialog exists but is not showing");
            }
        } else {
            Log.w(TAG, "No current dialog instance to minimize");
        }
    }
    
    /**
     * 实际执行最小化操作
     */
    private static void doMinimize() {
        try {
            // Reads currentInstance when it runs, not when it was posted. The window's attributes
            // hold WRAP_CONTENT, so the size comes from the decor view as drawn: a 800 by 600
            // dialog becomes 200 by 150.
            Window window = currentInstance.getWindow();
            if (window != null) {
                // 获取当前窗口参数
                WindowManager.LayoutParams params = window.getAttributes();
                
                // 缩小窗口尺寸 (of the shown size; params hold WRAP_CONTENT)
                params.width = (int) (window.getDecorView().getWidth() * 0.25); // 缩小到25%
                params.height = (int) (window.getDecorView().getHeight() * 0.25); // 缩小到25%
                
                // 设置位置到右上角
                params.gravity = Gravity.TOP | Gravity.END;
                // With END gravity, x is measured in from the right edge, so the window sits 50
                // pixels left of it and 100 pixels below the top.
                params.x = 50; // 距离右边50px
                params.y = 100; // 距离顶部100px
                
                // 设置透明度
                params.alpha = 0.8f;
                
                // 应用新的窗口参数
                window.setAttributes(params);
                
                Log.d(TAG, "Dialog minimized to floating window");
                
                // Clears any dismiss listener set on the dialog.
                currentInstance.setOnDismissListener(null); // 清除原有的dismiss监听器
            }
        } catch (Exception e) {
            Log.e(TAG, "Error minimizing dialog: " + e.getMessage());
        }
    }
    
    /**
     * 恢复Dialog到中央大窗口
     */
    public static void restoreFromFloatingWindow() {
        // Lua calls this on the GL thread; like minimizing, it touches the window on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posts itself to the main looper and returns, so the code below only ever runs on
            // the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    restoreFromFloatingWindow();
                }
            });
            return;
        }
        // Does nothing if the dialog was closed or never shown.
        if (currentInstance != null && currentInstance.isShowing()) {
            try {
                Window window = currentInstance.getWindow();
                if (window != null) {
                    // 恢复窗口参数
                    WindowManager.LayoutParams params = window.getAttributes();
                    
                    // 恢复到原始尺寸
                    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    // WRAP_CONTENT sizes the window to the content again, undoing the 25% pixel
                    // sizes doMinimize set.
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    
                    // 恢复到中央位置
                    params.gravity = Gravity.CENTER;
                    // Gravity returns to CENTER and both offsets to 0, even if the auto-login
                    // layout had placed the window at the top.
                    params.x = 0;
                    params.y = 0;
                    
                    // 恢复透明度
                    params.alpha = 1.0f;
                    
                    // 应用恢复的窗口参数
                    window.setAttributes(params);
                    
                    Log.d(TAG, "Dialog restored from floating window");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error restoring dialog: " + e.getMessage());
            }
        }
    }
    
    /**
     * 关闭Dialog
     */
    public static void closeDialog() {
        // Calls dismiss directly on the calling thread and then clears currentInstance, so later
        // static calls find no dialog.
        if (currentInstance != null) {
            try {
                currentInstance.dismiss();
                // Only this method clears currentInstance; dismiss from the close button or
                // performAutoLogin leaves the reference set.
                currentInstance = null;
                Log.d(TAG, "Dialog closed");
            } catch (Exception e) {
                Log.e(TAG, "Error closing dialog: " + e.getMessage());
            }
        }
    }
    
    /**
      * 隐藏Loading显示
      */
    public static void hideLoading() {
        // Posts showLoading(false) only: the button and overlay are restored, and the dialog stays
        // open.
        Log.d(TAG, "收到hideLoading请求，只取消Loading动画");
        // Captured before posting, so the runnable acts on this dialog even if currentInstance
        // changes meanwhile.
        final SDKLoginDialog instance = currentInstance;
        if (instance != null) {
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (instance != null && instance.isShowing()) {
                            // 只隐藏Loading动画，不关闭对话框
                            instance.showLoading(false);
                            Log.d(TAG, "Loading动画已取消");
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "取消Loading动画失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * 立即关闭对话框（用于登录消息发送完成后）
     */
    public static void dismissDialog() {
        // Posts the loading reset to the main looper, then calls closeDialog on the current
        // thread.
        Log.d(TAG, "收到dismissDialog请求，登录消息已发送完成");
        // 先停止Loading动画，然后关闭对话框
        final SDKLoginDialog instance = currentInstance;
        if (instance != null) {
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The posted runnable runs after closeDialog has returned, and it checks
                        // isShowing, so it does nothing if the dialog is already gone.
                        if (instance != null && instance.isShowing()) {
                            instance.showLoading(false);
                            Log.d(TAG, "关闭前先取消Loading动画");
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "关闭前取消Loading动画失败: " + e.getMessage());
            }
        }
        closeDialog();
    }
    
    /**
     * 检查是否有保存的账号和密码
     */
    private boolean hasSavedAccountAndPassword() {
        // Asks LoginStateManager to load its saved data; its result and the preference must both
        // be true to show the auto-login layout.
        LoginStateManager loginManager = LoginStateManager.getInstance();
        boolean hasData = loginManager.loadLoginData();
        boolean autoLoginEnabled = isAutoLoginEnabled();
        
        Log.d(TAG, "检查自动登录条件: 有登录数据=" + hasData + ", 启用自动登录=" + autoLoginEnabled);
        
        // With no saved data, the normal form is shown even if the preference is on.
        return hasData && autoLoginEnabled;
    }
    
    /**
     * 保存自动登录偏好设置
     */
    private void saveAutoLoginPreference(boolean enabled) {
        // Stored in the app-private "LoginPrefs" file under "auto_login"; apply writes in the
        // background, so this does not block the UI thread.
        SharedPreferences prefs = getContext().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auto_login", enabled);
        editor.apply();
    }
    
    /**
     * 获取自动登录偏好设置
     */
    private boolean isAutoLoginEnabled() {
        // A missing key reads as true, so a first launch with saved data goes straight to the
        // auto-login layout.
        SharedPreferences prefs = getContext().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("auto_login", true); // 默认开启自动登录
    }
    
    /**
     * 获取保存的账号和密码
     */
    private String[] getSavedAccountAndPassword() {
        // Returns a two-element array, the username at index 0 and the password at index 1; either
        // may be null, depending on LoginStateManager.
        LoginStateManager loginManager = LoginStateManager.getInstance();
        String username = loginManager.getUsername();
        String password = loginManager.getPassword();
        return new String[]{username, password};
    }
    
    /**
     * 加载保存的账号和密码并填充到输入框
     */
    private void loadSavedAccountAndPassword() {
        // Requires etUsername, etPassword and cbAutoLogin to be looked up first; any exception is
        // logged so the form still opens.
        try {
            Log.d(TAG, "开始加载保存的账号密码");
            LoginStateManager loginManager = LoginStateManager.getInstance();
            
            // 检查是否有保存的登录数据
            if (loginManager.loadLoginData()) {
                // The fields are filled only when loadLoginData reports saved data.
                Log.d(TAG, "找到保存的登录数据");
                String[] savedData = getSavedAccountAndPassword();
                String savedUsername = savedData[0];
                String savedPassword = savedData[1];
                
                Log.d(TAG, "获取到的数据 - 账号: " + (savedUsername != null ? savedUsername : "null") + 
                          ", 密码: " + (savedPassword != null ? (savedPassword.isEmpty() ? "empty" : "有内容") : "null"));
                
                // 填充用户名和密码到输入框（仅在账号密码不为空时）
                if (etUsername != null) {
                    // A null or empty saved value leaves the field as it is rather than putting an
                    // empty string in it.
                    if (savedUsername != null && !savedUsername.isEmpty()) {
                        etUsername.setText(savedUsername);
                        Log.d(TAG, "成功填充保存的账号: " + savedUsername);
                    } else {
                        Log.d(TAG, "账号为空，不进行填充");
                    }
                } else {
                    Log.w(TAG, "账号输入框为 null，无法填充");
                }
                
                if (etPassword != null) {
                    // The password is filled in full; only the log line hides it and shows its
                    // length.
                    if (savedPassword != null && !savedPassword.isEmpty()) {
                        etPassword.setText(savedPassword);
                        Log.d(TAG, "成功填充保存的密码: [已隐藏，长度=" + savedPassword.length() + "]");
                    } else {
                        Log.d(TAG, "密码为空，不进行填充");
                    }
                } else {
                    Log.w(TAG, "密码输入框为 null，无法填充");
                }
                
                // 按保存的偏好设置自动登录复选框状态
                if (cbAutoLogin != null) {
                    // Repeats the setup method's setChecked with the same preference; no listener
                    // is attached yet, so nothing is saved.
                    boolean autoLoginEnabled = isAutoLoginEnabled();
                    cbAutoLogin.setChecked(autoLoginEnabled);
                    Log.d(TAG, "设置自动登录复选框状态: " + autoLoginEnabled);
                } else {
                    Log.w(TAG, "自动登录复选框为 null");
                }
            } else {
                Log.d(TAG, "没有找到保存的登录数据");
            }
        } catch (Exception e) {
            Log.e(TAG, "加载保存的账号密码失败", e);
        }
    }
    
    /**
     * 初始化自动登录视图组件
     */
    private void setupAutoLoginViews() {
        // Only the views needed for the countdown and the switch-account button are looked up
        // here.
        tvAutoLoginStatus = findViewById(R.id.tv_auto_login_status);
        tvCountdown = findViewById(R.id.tv_countdown);
        btnSwitchAccount = findViewById(R.id.btn_switch_account);
        Log.d(TAG, "Auto login views initialized");
    }
    
    /**
     * 设置自动登录监听器
     */
    private void setupAutoLoginListeners() {
        if (btnSwitchAccount != null) {
            btnSwitchAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pending countdown is stopped before the layout is replaced, so
                    // performAutoLogin cannot fire from the form.
                    stopAutoLoginCountdown();
                    showNormalLoginLayout();
                }
            });
        }
    }
    
    /**
     * 开始自动登录倒计时
     */
    private void startAutoLoginCountdown() {
        // The first display shows 3 immediately, and the first tick is delayed one second.
        autoLoginCountdown = 3;
        updateCountdownDisplay();
        
        autoLoginRunnable = new Runnable() {
            @Override
            public void run() {
                // Decrement then display: ticks at 1, 2 and 3 seconds show 2, 1 and 0, and the
                // third tick calls performAutoLogin instead of re-posting.
                autoLoginCountdown--;
                updateCountdownDisplay();
                
                if (autoLoginCountdown <= 0) {
                    performAutoLogin();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        
        // A second call while one is pending would leave the first runnable posted, since
        // autoLoginRunnable is overwritten without removeCallbacks.
        handler.postDelayed(autoLoginRunnable, 1000);
    }
    
    /**
     * 停止自动登录倒计时
     */
    private void stopAutoLoginCountdown() {
        // Nulling the field afterwards lets a later start or stop call know nothing is pending.
        if (autoLoginRunnable != null) {
            handler.removeCallbacks(autoLoginRunnable);
            autoLoginRunnable = null;
        }
    }
    
    /**
     * 更新倒计时显示
     */
    private void updateCountdownDisplay() {
        // Shows the whole seconds left, for example "2秒" after the first tick.
        if (tvCountdown != null) {
            tvCountdown.setText(autoLoginCountdown + "秒");
        }
        
        if (progressAutoLogin != null) {
            // 进度条从0%到100%
            int progress = (3 - autoLoginCountdown) * 100 / 3;
            progressAutoLogin.setProgress(progress);
        }
    }
    
    /**
     * 执行自动登录
     */
    private void performAutoLogin() {
        // Loads the saved data again at the moment of login instead of using the result
        // hasSavedAccountAndPassword already checked.
        LoginStateManager loginManager = LoginStateManager.getInstance();
        
        if (loginManager.loadLoginData()) {
            String username = loginManager.getUsername();
            String password = loginManager.getPassword();
            String serverIP = loginManager.getServerIP();
            String loginData = loginManager.getLoginData();
            
            // This path passes the stored server IP and login data through the four-argument
            // onSDKLoginSuccess, unlike the six-argument call the forms use.
            Log.d(TAG, "执行自动登录，账号: " + username + ", 密码: " + 
                  (password != null ? (password.isEmpty() ? "empty" : "有内容，长度=" + password.length()) : "null") + 
                  ", 服务器: " + serverIP);
            
            // 立即触发登录成功回调
            loginManager.onSDKLoginSuccess(username, password, serverIP, loginData);
            
            // 关闭对话框
            dismiss();
        } else {
            // When no data loads, the dialog stays open on the auto-login layout, and the
            // switch-account button still opens the form.
            Log.e(TAG, "自动登录失败：没有保存的登录数据");
        }
    }
    
    /**
     * 截图并保存到相册
     */
    private void takeScreenshotAndSave() {
        try {
            // 检查存储权限（Android 10+可以不需要权限）
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasStoragePermission()) {
                // Before Android 10, writing to the public Pictures directory requires
                // WRITE_EXTERNAL_STORAGE; from Android 10 the MediaStore insert is used without
                // it.
                Log.w(TAG, "没有存储权限，跳过截图");
                Toast.makeText(getContext(), "需要存储权限才能保存截图", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 获取根视图
            View rootView = getWindow().getDecorView().getRootView();
            
            // 创建Bitmap来保存截图
            Bitmap screenshot = Bitmap.createBitmap(
                rootView.getWidth(), 
                rootView.getHeight(), 
                Bitmap.Config.ARGB_8888
            );
            
            // 将视图绘制到Canvas中
            Canvas canvas = new Canvas(screenshot);
            // Draws the dialog's root view into a bitmap of the same size; a view with zero width
            // or height makes createBitmap throw, which is caught below.
            rootView.draw(canvas);
            
            // 保存到相册
            boolean success = saveScreenshotToGallery(screenshot);
            
            // The toast reports the boolean returned by saveScreenshotToGallery.
            if (success) {
                Log.d(TAG, "截图已保存到相册");
                Toast.makeText(getContext(), "登录界面截图已保存到相册", Toast.LENGTH_SHORT).show();
            } else {
                Log.e(TAG, "截图保存失败");
                Toast.makeText(getContext(), "截图保存失败", Toast.LENGTH_SHORT).show();
            }
            
        } catch (Exception e) {
            Log.e(TAG, "截图保存失败", e);
            Toast.makeText(getContext(), "截图保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 检查是否有存储权限
     */
    private boolean hasStoragePermission() {
        try {
            // Context.checkSelfPermission exists from API 23; an exception is treated as no
            // permission.
            return getContext().checkSelfPermission(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Log.e(TAG, "检查存储权限失败", e);
            return false;
        }
    }
    
    /**
     * 保存截图到相册
     */
    private boolean saveScreenshotToGallery(Bitmap bitmap) {
        // The timestamp in milliseconds keeps the names distinct, for example
        // login_screenshot_12345.jpg.
        try {
            // 生成文件名
            String fileName = "login_screenshot_" + System.currentTimeMillis() + ".jpg";
            
            // Android 10 and later use MediaStore with a relative path under Pictures; older
            // versions write the file directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用MediaStore API
                ContentResolver resolver = getContext().getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/LoginScreenshots");
                
                // The insert returns the content URI to write the JPEG into; opening an output
                // stream on it stores the image.
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    OutputStream outputStream = resolver.openOutputStream(uri);
                    if (outputStream != null) {
                        // Quality 90 on the 0 to 100 JPEG scale.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        outputStream.close();
                    }
                }
            } else {
                // Android 9及以下使用传统方式
                File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // A LoginScreenshots subfolder under the public Pictures directory, matching the
                // relative path used on Android 10 and later.
                File loginScreenshotsDir = new File(picturesDir, "LoginScreenshots");
                
                // mkdirs also creates any missing parent directories.
                if (!loginScreenshotsDir.exists()) {
                    loginScreenshotsDir.mkdirs();
                }
                
                File imageFile = new File(loginScreenshotsDir, fileName);
                FileOutputStream outputStream = new FileOutputStream(imageFile);
                // The stream is closed before the media scan so the scanner reads a complete file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.close();
                
                // 通知媒体库更新
                MediaScannerConnection.scanFile(
                    getContext(),
                    new String[]{imageFile.getAbsolutePath()},
                    new String[]{"image/jpeg"},
                    null
                );
            }
            // Any exception on either branch goes to the catch and returns false.
            Log.d(TAG, "截图成功保存: " + fileName);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "保存截图到相册失败", e);
            return false;
        }
    }
    
    /**
     * 开始圆形旋转动画
     */
    private void startRotationAnimation() {
        // Rotates from 0 to 360 degrees around the view's centre.
        if (progressLoading != null) {
            RotateAnimation rotateAnimation = new RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            );
            // 1000 ms per turn with a linear interpolator gives a constant one turn per second,
            // and INFINITE repeat keeps it going until clearAnimation.
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            progressLoading.startAnimation(rotateAnimation);
        }
    }
    
    /**
     * 停止旋转动画
     */
    private void stopRotationAnimation() {
        // clearAnimation stops the rotation and leaves the image at rest.
        if (progressLoading != null) {
            progressLoading.clearAnimation();
        }
    }
}
