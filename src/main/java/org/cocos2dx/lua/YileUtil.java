/*
 * Static helpers that Lua reaches through the bridge, each taking the Activity or Context it
 * needs. Calls that touch views post their work with runOnUiThread and return at once. The one
 * piece of shared state is the progress indicator: showing replaces any dialog already up, and
 * hiding dismisses it and forgets it. Version queries go to PackageManager, the device id and the
 * engine's saved values go to SharedPreferences, and restart and APK install start Intents on the
 * given activity.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.UUID;

/**
 * Device and app helpers behind LuaJavaBridge and PlatformSDK.
 */
public class YileUtil {
    private static final String TAG = "YileUtil";
    // The engine's UserDefault keeps what Lua saves in this SharedPreferences file.
    private static final String USER_DEFAULT_PREFS = "Cocos2dxPrefsFile";
    private static final String UUID_PREFS = "yile_util";
    /**
     * Read and written only inside runOnUiThread runnables, so every access happens on the UI
     * thread and at most one indicator is tracked at a time.
     */
    private static ProgressDialog activityIndicator;

    public static void openURL(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * @param time 1=LONG, 其他=SHORT
     */
    public static void showToast(final Activity activity, final String str, final int time) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, str, time == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Made once, then kept, so the same device id goes to Lua on every call.
     */
    public static String getUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(UUID_PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        // SharedPreferences apply writes to disk in the background but updates the in-memory copy
        // at once, so a second call right after the first already reads the saved id.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static String getSystemName() {
        return "Android";
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersion failed", e);
            // Falls back to an empty string, so Lua gets a string even when the package lookup
            // fails; getVersionCode falls back to 0 in the same case.
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionCode failed", e);
            return 0;
        }
    }

    /**
     * @return 0 无网络, 1 WiFi, 2 移动网络或其他
     */
    public static int getNetState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A missing active network and one that is present but not connected both count as no
        // network.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static void showActivityIndicator(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any indicator still showing is dismissed before a new one replaces it, so two
                // show calls in a row never leave an untracked dialog on screen.
                if (activityIndicator != null) {
                    activityIndicator.dismiss();
                }
                // Indeterminate and not cancelable, so the user cannot close it with Back; it goes
                // away only through hideActivityIndicator or another show.
                activityIndicator = ProgressDialog.show(activity, null, message, true, false);
            }
        });
    }

    public static void hideActivityIndicator(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityIndicator != null) {
                    activityIndicator.dismiss();
                    // Cleared after dismissing, so a second hide call finds null and does nothing.
                    activityIndicator = null;
                }
            }
        });
    }

    public static void restartApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // CLEAR_TASK together with NEW_TASK removes the task's existing activities before the
        // launch activity starts, and finish then ends this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The file is handed on through the FileProvider, as UpdateChecker does.
     */
    public static void installApk(Activity activity, String path) {
        // The authority is the package name plus ".fileprovider"; getUriForFile throws if the file
        // lies outside the directories the provider is set up to share.
        Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The installer receives a content URI, not a file path, so it needs read permission on
        // that URI to open the APK.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    public static boolean existSDCard() {
        // MEDIA_MOUNTED means mounted read-write; a read-only mount gives a different state string
        // and so returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getStringForKey(Context context, String key, String defaultValue) {
        // Reads the same preferences file the engine writes, so a key Lua never saved returns
        // defaultValue.
        return context.getSharedPreferences(USER_DEFAULT_PREFS, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
