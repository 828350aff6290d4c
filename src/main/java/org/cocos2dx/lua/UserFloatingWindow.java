/*
 * A draggable overlay button that opens a popup menu when tapped. The menu shows the stored user
 * and server, with logout and close entries. One instance per process is held in a static field,
 * and its view and layout params are built in the constructor. show and hide add and remove the
 * view through WindowManager and track this in isShowing. Dragging rewrites params.x and params.y,
 * and a touch without movement becomes a click that opens the menu. destroy hides the window and
 * clears the instance, so the next getInstance builds a new one.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class UserFloatingWindow {
    private static final String TAG = "UserFloatingWindow";
    /**
     * Created on the first getInstance call. The context passed on later calls is ignored until
     * destroy clears this.
     */
    private static UserFloatingWindow instance;
    
    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private View floatingView;
    /**
     * True only between a successful addView and its removeView. It stops a second add and the
     * removal of a view that was never added.
     */
    private boolean isShowing = false;
    private PopupWindow popupWindow;
    
    // 用户信息
    private String username;
    private String serverIP;
    
    private UserFloatingWindow(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The view and its params are built here, so show only has to add them.
        createFloatingView();
    }
    
    public static UserFloatingWindow getInstance(Context context) {
        if (instance == null) {
            instance = new UserFloatingWindow(context);
        }
        return instance;
    }
    
    private void createFloatingView() {
        // 创建悬浮窗口视图
        floatingView = new LinearLayout(context);
        floatingView.setBackgroundColor(Color.parseColor("#80000000"));
        
        // 设置图标
        ImageView iconView = new ImageView(context);
        iconView.setBackgroundColor(Color.parseColor("#FF4081"));
        
        // 使用LinearLayout.LayoutParams设置大小和边距
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(120, 120);
        // A 120 px icon plus 10 px margins on each side gives 140 px, which matches the window's
        // 140 by 140 size set below.
        iconParams.setMargins(10, 10, 10, 10);
        iconView.setLayoutParams(iconParams);
        ((LinearLayout) floatingView).addView(iconView);
        
        // 设置点击事件
        floatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserMenu();
            }
        });
        
        // 设置拖动功能
        setDraggable();
        
        // 设置窗口参数
        setupWindowParams();
    }
    
    /**
     * The window is not focusable and not touch-modal, so keys and touches outside its 140 by 140
     * area reach the window underneath.
     */
    private void setupWindowParams() {
        params = new WindowManager.LayoutParams();
        
        // 窗口类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Adding either window type needs the draw-over-apps permission. Without it addView
            // throws, and show catches and logs that.
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        
        // 窗口标志
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                       WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                       WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        
        // 窗口格式
        params.format = PixelFormat.TRANSLUCENT;
        
        // 窗口大小
        params.width = 140;
        params.height = 140;
        
        // 窗口位置
        params.gravity = Gravity.TOP | Gravity.END;
        // With END gravity, x is measured in from the right edge, so the window sits 20 px from
        // the right and 100 px from the top.
        params.x = 20;
        params.y = 100;
    }
    
    private void setDraggable() {
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private boolean isDragging = false;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        isDragging = false;
                        return true;
                        
                    case MotionEvent.ACTION_MOVE:
                        // Because x counts from the right edge, the finger delta is inverted. A
                        // drag 30 px to the right raises rawX by 30, lowers x by 30 and moves the
                        // window right. y grows downward, so its delta is added as is.
                        params.x = initialX + (int) (initialTouchX - event.getRawX());
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        
                        // While hidden, a drag only edits params, and the next show uses the new
                        // position.
                        if (isShowing) {
                            windowManager.updateViewLayout(floatingView, params);
                        }
                        
                        isDragging = true;
                        return true;
                        
                    case MotionEvent.ACTION_UP:
                        // Any ACTION_MOVE, even slight jitter, counts as a drag and stops the
                        // click. Since every handled event is consumed, the click listener fires
                        // only through performClick.
                        if (!isDragging) {
                            // 如果没有拖动，则触发点击事件
                            v.performClick();
                        }
                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
            }
        });
    }
    

    
    public void hide() {
        if (!isShowing) {
            return;
        }
        
        try {
            // The open menu goes with the window it was shown over.
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            // If removeView throws, isShowing stays true and the failure is only logged.
            windowManager.removeView(floatingView);
            isShowing = false;
            Log.d(TAG, "User floating window hidden");
        } catch (Exception e) {
            Log.e(TAG, "Failed to hide floating window", e);
        }
    }
    
    /**
     * A new popup is built on each tap and replaces popupWindow. The user and server text come
     * from the latest show call.
     */
    private void showUserMenu() {
        Log.d(TAG, "Showing user menu");
        
        LinearLayout menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setBackgroundColor(Color.WHITE);
        menuLayout.setPadding(20, 20, 20, 20);
        
        // 用户信息
        TextView userInfoText = new TextView(context);
        userInfoText.setText("用户: " + username + "\n服务器: " + serverIP);
        userInfoText.setTextColor(Color.BLACK);
        userInfoText.setTextSize(14);
        userInfoText.setPadding(10, 10, 10, 10);
        menuLayout.addView(userInfoText);
        
        // 分隔线
        View divider = new View(context);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 2);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(Color.GRAY);
        menuLayout.addView(divider);
        
        // 注销按钮
        TextView logoutText = new TextView(context);
        logoutText.setText("注销登录");
        logoutText.setTextColor(Color.RED);
        logoutText.setTextSize(16);
        logoutText.setPadding(10, 20, 10, 20);
        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        menuLayout.addView(logoutText);
        
        // 关闭按钮
        TextView closeText = new TextView(context);
        closeText.setText("关闭悬浮窗");
        closeText.setTextColor(Color.BLUE);
        closeText.setTextSize(16);
        closeText.setPadding(10, 20, 10, 20);
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        menuLayout.addView(closeText);
        
        // 创建弹窗
        popupWindow = new PopupWindow(
            menuLayout, 
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 
            true);
        
        // The final true passed to the PopupWindow constructor makes it focusable, so back closes
        // it. It is centred on screen, and floatingView only supplies the window token.
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(android.R.drawable.dialog_frame));
        popupWindow.showAtLocation(floatingView, Gravity.CENTER, 0, 0);
    }
    
    private void logout() {
        Log.d(TAG, "User logout requested");
        
        // Order: login data is cleared, the window is hidden, then the Lua global onSDKLogout is
        // called with "". A throw at any step skips the steps after it and is logged.
        try {
            // 清除登录数据
            LoginStateManager.getInstance().clearLoginData();
            
            // 隐藏悬浮窗
            hide();
            
            // 通知游戏逻辑层用户已注销
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKLogout", "");
            
            Log.d(TAG, "User logged out successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to logout", e);
        }
    }
    
    public boolean isShowing() {
        return isShowing;
    }
    
    /**
     * After this, getInstance builds a fresh window. A caller still holding the old reference can
     * still show that old window.
     */
    public void destroy() {
        hide();
        instance = null;
    }

    /**
     * The user and server are kept for the menu. The view is added once; showing again while it is
     * shown only updates them.
     */
    public void show(String username, String ip) {
        this.username = username;
        this.serverIP = ip;
        if (isShowing) {
            return;
        }
        
        // If addView throws, isShowing stays false, so a later show tries again.
        try {
            windowManager.addView(floatingView, params);
            isShowing = true;
            Log.d(TAG, "User floating window shown");
        } catch (Exception e) {
            Log.e(TAG, "Failed to show floating window", e);
        }
    }
}
