/*
 * Builds three update dialogs from two layouts: the release prompt, the download progress view,
 * and a failure notice with a retry button. The prompt and the progress view share one dialog
 * field, so showing either closes whichever is up. The intended order is showUpdateDialog, then
 * showDownloadProgressDialog after confirm, then updateProgress while downloading, then dismiss
 * when finished. The error dialog is a separate instance that dismiss() never touches; it closes
 * only through its own button.
 */
package com.quavovel.mir;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 更新对话框
 * 负责显示更新提示和下载进度
 */
public class UpdateDialog {
    
    private Context context;
    /**
     * Holds whichever of the prompt or progress dialog was shown last; progressBar and
     * progressText point into the progress dialog's views and stay null until
     * showDownloadProgressDialog runs.
     */
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView progressText;

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public UpdateDialog(Context context) {
        this.context = context;
    }

    /**
     * 显示更新提示对话框
     */
    public void showUpdateDialog(String versionName, String updateInfo, boolean forceUpdate,
                                  OnConfirmListener onConfirm, OnCancelListener onCancel) {
        // 确保之前的对话框已关闭
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update);
        // With forceUpdate the Back key is ignored and the update button is the only way forward;
        // otherwise Back cancels the dialog and reaches onCancel. Tapping outside never closes it.
        dialog.setCancelable(!forceUpdate); // 非强制更新可按返回键跳过
        dialog.setCanceledOnTouchOutside(false); // 禁止点击外部关闭
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (onCancel != null) {
                    onCancel.onCancel();
                }
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        TextView tvVersion = dialog.findViewById(R.id.tv_version);
        TextView tvUpdateInfo = dialog.findViewById(R.id.tv_update_info);
        Button btnUpdate = dialog.findViewById(R.id.btn_update);

        tvVersion.setText("v" + versionName);
        // A null or empty updateInfo shows a fixed default message instead of a blank area.
        tvUpdateInfo.setText(updateInfo != null && !updateInfo.isEmpty() ? 
            updateInfo : "新版本已发布，点击更新以获得最新体验");

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking leaves the prompt open; a following showDownloadProgressDialog call
                // dismisses it before showing the progress view.
                if (onConfirm != null) {
                    onConfirm.onConfirm();
                }
            }
        });

        dialog.show();
    }

    /**
     * 显示下载进度对话框
     */
    public void showDownloadProgressDialog() {
        // 确保之前的对话框已关闭
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update_progress);
        // Neither Back nor an outside tap closes the progress dialog, so it stays up until
        // dismiss() or another show call.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false); // 禁止点击外部关闭

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        progressBar = dialog.findViewById(R.id.progressBar);
        progressText = dialog.findViewById(R.id.tv_progress_pct);

        dialog.show();
    }

    /**
     * 更新下载进度
     */
    public void updateProgress(int progress) {
        // Before showDownloadProgressDialog both views are null and the call does nothing;
        // progress is used as given, so 42 sets the bar to 42 and the text to "42%".
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        if (progressText != null) {
            progressText.setText(progress + "%");
        }
    }

    /**
     * 关闭对话框
     */
    public void dismiss() {
        // Clears the field only when the dialog is showing, so a dialog already closed another way
        // keeps its reference until the next show call replaces it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * 显示错误对话框
     */
    public void showErrorDialog(String errorMessage, OnDismissListener onDismiss) {
        // Reuses the prompt layout with relabelled title, message and button, and is held in a
        // local so it does not replace the shared dialog field.
        final Dialog errorDialog = new Dialog(context);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(R.layout.dialog_update);
        errorDialog.setCancelable(false);
        errorDialog.setCanceledOnTouchOutside(false);

        Window window = errorDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
        }

        TextView tvVersion = errorDialog.findViewById(R.id.tv_version);
        TextView tvUpdateInfo = errorDialog.findViewById(R.id.tv_update_info);
        Button btnUpdate = errorDialog.findViewById(R.id.btn_update);

        tvVersion.setText("下载失败");
        tvUpdateInfo.setText(errorMessage);
        btnUpdate.setText("重  试");
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this dialog before calling onDismiss, so a handler that restarts the
                // download can show its own dialog without this one still on screen.
                errorDialog.dismiss();
                if (onDismiss != null) {
                    onDismiss.onDismiss();
                }
            }
        });

        errorDialog.show();
    }
}
