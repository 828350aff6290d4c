/*
 * Checks a remote JSON version record against the installed app's versionCode, then downloads an
 * APK, verifies it and hands it to the system installer. checkUpdate and downloadApk each start
 * their own background thread. They report through the single UpdateListener, posting to the UI
 * thread via the Activity, except onCheckStart, which fires on the caller's thread. A caller runs
 * checkUpdate and then passes the reported download URL to downloadApk; verifyApk and md5Hex run
 * once the file is fully written, and installApk runs only after verification succeeds. The
 * current OkHttp call is kept in a field so cleanup can cancel an in-flight download from another
 * thread.
 */
package com.quavovel.mir;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 更新检查器
 * 负责检查版本更新和下载APK
 */
public class UpdateChecker {
    
    private static final String TAG = "UpdateChecker";
    
    // ==================== Base64 字符串解密 ====================
    
    // 更新配置
    private static final boolean ENABLE_UPDATE_CHECK = true;  // 是否启用更新检查
    
    // 版本更新检查地址 (Base64编码)
    private static final String UPDATE_CHECK_URL = 
        new String(Base64.decode("aHR0cDovLzEuMTE3LjIwNC44Njo4OC91cGRhdGVfc2VydmVyL2Rvd25sb2Fkcy92ZXJzaW9uLnR4dA==", Base64.DEFAULT));

    private Activity activity;
    private UpdateListener updateListener;
    /**
     * Written by the download thread and read by cleanup() and the download's catch block; it
     * holds only the most recent call, so starting a second download replaces the reference to the
     * first.
     */
    private Call downloadCall; // 保存下载请求，用于取消

    /**
     * 更新回调接口
     */
    public interface UpdateListener {
        /**
         * The only caller in this class is checkUpdate, which always passes false for forceUpdate.
         */
        void onUpdateAvailable(String versionName, int versionCode, String updateInfo, String downloadUrl, boolean forceUpdate);
        void onNoUpdate();
        void onCheckError(String error);
        void onCheckStart();
        void onDownloadProgress(int progress);
        void onDownloadComplete(File file);
        void onDownloadError(String error);
    }

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * The listener may be null; every callback site checks for null first, so results are then
     * dropped silently.
     */
    public void setUpdateListener(UpdateListener listener) {
        this.updateListener = listener;
    }

    /**
     * 检查更新
     */
    public void checkUpdate() {
        if (updateListener != null) {
            // Fires synchronously before the worker thread starts, so the caller can show a busy
            // state before any result can arrive.
            updateListener.onCheckStart();
        }

        // 在子线程中执行网络请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取当前版本
                    PackageInfo packageInfo = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0);
                    int currentVersionCode = packageInfo.versionCode;
                    String currentVersionName = packageInfo.versionName;

                    Log.d(TAG, "当前版本: " + currentVersionName + " (" + currentVersionCode + ")");

                    // 请求版本信息
                    URL url = new URL(System.getProperty("mir.update.url", UPDATE_CHECK_URL));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Connect and read each give up after 10 seconds; a timeout surfaces as an
                    // exception and reaches onCheckError.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);

                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));
                        StringBuilder response = new StringBuilder();
                        String line;
                        // Lines are joined without separators, which is harmless for JSON because
                        // line breaks can only be whitespace between tokens.
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();

                        // 解析JSON
                        JSONObject json = new JSONObject(response.toString());
                        // Missing keys fall back to defaults: a missing version_code reads as 0,
                        // which is not greater than any non-negative installed versionCode, so the
                        // check reports no update rather than an error.
                        final int serverVersionCode = json.optInt("version_code", 0);
                        final String serverVersionName = json.optString("version_name", "");
                        final String updateInfo = json.optString("update_info", "新版本");
                        final String downloadUrl = json.optString("download_url", "");

                        // 对比版本号
                        if (serverVersionCode > currentVersionCode) {
                            Log.d(TAG, "发现新版本: " + serverVersionName + " (" + serverVersionCode + ")");
                            
                            // 回调到主线程
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (updateListener != null) {
                                        updateListener.onUpdateAvailable(
                                                serverVersionName, serverVersionCode, 
                                                updateInfo, downloadUrl, false);
                                    }
                                }
                            });
                        } else {
                            Log.d(TAG, "当前已是最新版本");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (updateListener != null) {
                                        updateListener.onNoUpdate();
                                    }
                                }
                            });
                        }
                    } else {
                        // Any status other than 200 is turned into an exception so it takes the
                        // same path as network and JSON failures and reaches onCheckError with the
                        // status code in the message.
                        throw new Exception("服务器返回错误: " + responseCode);
                    }
                    
                    connection.disconnect();
                } catch (Exception e) {
                    // Catches every failure in the worker, including PackageManager lookups,
                    // malformed URLs and JSONException, and forwards only the exception message,
                    // which may be null.
                    Log.e(TAG, "检查更新失败: " + e.getMessage(), e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (updateListener != null) {
                                updateListener.onCheckError(e.getMessage());
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 下载APK
     */
    public void downloadApk(String downloadUrl, String md5sum) {
        // Every download uses the same fixed file name in the app cache directory, so any stale
        // copy is deleted first and each run writes a fresh file.
        final File apkFile = new File(activity.getCacheDir(), "app_update.apk");
        
        // 删除旧文件
        if (apkFile.exists()) {
            apkFile.delete();
            Log.d(TAG, "删除旧APK缓存");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(downloadUrl).build();
                
                // Stored before execute so cleanup() can cancel it; cancellation makes execute or
                // the read loop throw, which lands in the catch below.
                downloadCall = client.newCall(request);
                
                try {
                    Response response = downloadCall.execute();
                    
                    if (!response.isSuccessful()) {
                        throw new IOException("下载请求失败: " + response.code());
                    }
                    
                    ResponseBody body = response.body();
                    if (body == null) {
                        throw new IOException("响应体为空");
                    }
                    
                    // contentLength is -1 when the server sends no length; the fileLen > 0 guard
                    // then skips all progress callbacks instead of dividing by an unknown size.
                    long fileLen = body.contentLength();
                    InputStream is = body.byteStream();
                    FileOutputStream outputStream = new FileOutputStream(apkFile);
                    
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int lastProgress = -1;
                    int read;
                    
                    while ((read = is.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                        total += read;
                        
                        if (fileLen > 0) {
                            // Progress is an integer percent posted only when it changes, so there
                            // are at most 101 UI posts per download; for a 2,000,000-byte file,
                            // 8192 bytes gives 0 and 1,000,000 bytes gives 50.
                            final int progress = (int) (total * 100 / fileLen);
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (updateListener != null) {
                                            updateListener.onDownloadProgress(progress);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    
                    outputStream.flush();
                    outputStream.close();
                    is.close();
                    
                    // Verification runs only after both streams are closed, so the MD5 sees the
                    // complete file; a failed check deletes the file and throws into the same
                    // error path as network failures.
                    if (!verifyApk(apkFile, md5sum)) {
                        apkFile.delete();
                        throw new IOException("APK校验失败");
                    }
                    
                    Log.d(TAG, "下载完成: " + apkFile.getAbsolutePath());
                    
                    // 回调到主线程
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (updateListener != null) {
                                updateListener.onDownloadComplete(apkFile);
                            }
                        }
                    });
                    
                    // 触发安装
                    installApk(apkFile);
                    
                } catch (Exception e) {
                    // A partial APK is not kept; a download that cleanup() cancelled is not reported.
                    apkFile.delete();
                    if (!downloadCall.isCanceled()) {
                        Log.e(TAG, "下载失败: " + e.getMessage(), e);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (updateListener != null) {
                                    updateListener.onDownloadError(e.getMessage());
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * 校验APK (MD5 及签名需与当前应用一致)
     */
    private boolean verifyApk(File apkFile, String md5sum) {
        try {
            // The MD5 step is optional: a null or blank md5sum skips it, and the comparison
            // ignores case and surrounding spaces, so an uppercase sum still matches md5Hex's
            // lowercase output.
            if (md5sum != null && !md5sum.trim().isEmpty()
                    && !md5sum.trim().equalsIgnoreCase(md5Hex(apkFile))) {
                Log.e(TAG, "APK MD5不匹配");
                return false;
            }
            PackageManager pm = activity.getPackageManager();
            // Reads the downloaded archive's package name and signatures without installing it; a
            // null result means the file could not be parsed as an APK.
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(
                    apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null
                    || archiveInfo.signatures.length == 0
                    || !activity.getPackageName().equals(archiveInfo.packageName)) {
                Log.e(TAG, "APK包名或签名无效");
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Signatures are compared as sets, so order and duplicates don't matter, but the
            // archive must carry exactly the same signing certificates as the installed app, no
            // more and no fewer.
            if (installedInfo.signatures == null
                    || !new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                            .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)))) {
                Log.e(TAG, "APK签名不匹配");
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "APK校验异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Streams the file through the digest in 8 KB chunks, so memory use does not grow with APK
     * size.
     */
    private String md5Hex(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // Masking with 0xff and formatting with %02x gives two lowercase hex digits per byte,
            // for example -1 becomes "ff" and 10 becomes "0a", for 32 characters in all.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 安装APK
     */
    private void installApk(File apkFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // declared for this app; otherwise getUriForFile throws, and the catch below only
            // logs, with no listener callback.
            Uri apkUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider",
                    apkFile);
            
            // Grants the package installer read access to the content URI, which it could not
            // otherwise open.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            activity.startActivity(intent);
            
            Log.d(TAG, "启动安装APK");
        } catch (Exception e) {
            Log.e(TAG, "安装APK失败: " + e.getMessage(), e);
        }
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        // Cancelling only marks the call; the download thread then fails in execute or read and,
        // because isCanceled is now true, skips onDownloadError. If no download has started,
        // nothing happens.
        if (downloadCall != null && !downloadCall.isCanceled()) {
            downloadCall.cancel();
        }
    }
}
