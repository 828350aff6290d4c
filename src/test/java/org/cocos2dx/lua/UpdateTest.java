/*
 * Robolectric tests for the app update check and download, run against a JDK HttpServer on a free
 * loopback port. A test can publish a version JSON at /version.txt and point the mir.update.url
 * system property at it before building AppActivity. The activity's start-up check then either
 * shows an update dialog or logs a message. The /app.apk handler counts requests and declares a 64
 * KiB body but writes only sentBytes of it, so a test can cut a download short. After each test
 * the server stops and the property gets back the value read when the test instance was created.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavovel.mir.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Read when the test instance is created, before serveVersion changes the property; stopServer
     * writes it back.
     */
    private final String defaultUrl = System.getProperty("mir.update.url");
    /**
     * Incremented on the server's handler thread and read from the test thread.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    /** How much of the 64 KiB APK the server sends before it closes the connection. */
    private int sentBytes = 64 * 1024;
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", exchange -> {
            downloads.incrementAndGet();
            byte[] body = new byte[64 * 1024];
            // The full 64 KiB is declared as the content length even when fewer bytes are written,
            // so a shortened send leaves the client with a truncated body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, sentBytes);
            }
        });
        server.start();
        // The address matches the loopback address the server is bound to, with the port the
        // system picked.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.setProperty("mir.update.url", defaultUrl);
    }

    /**
     * In these tests, serving version code 2 leads to the update dialog and serving 1 to the
     * up-to-date log with no dialog.
     */
    private void serveVersion(int versionCode) {
        String json = "{\"version_code\":" + versionCode + ",\"version_name\":\"1.0.1\",\"update_info\":\"修复问题\","
                + "\"download_url\":\"" + base + "/app.apk\"}";
        server.createContext("/version.txt", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Set after the context exists, so the activity built next checks against this server.
        System.setProperty("mir.update.url", base + "/version.txt");
    }

    private static boolean logged(String message) {
        // Prefix match on messages logged under the AppActivity tag.
        return ShadowLog.getLogsForTag("AppActivity").stream().anyMatch(log -> log.msg.startsWith(message));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionShowsTheDialogAndUpdateDownloadsWithProgressThenTheCheckRefusesIt() throws Exception {
        serveVersion(2);
        Robolectric.buildActivity(AppActivity.class).setup();
        UiThread.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        // The version name appears with a leading v.
        assertEquals("v1.0.1", text(update, R.id.tv_version));
        assertEquals("修复问题", text(update, R.id.tv_update_info));

        update.findViewById(R.id.btn_update).performClick();
        // Clicking update replaces the update dialog with a separate progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotSame(update, progress);
        // The served file is no APK of this package: the check refuses it.
        UiThread.runUntil(() -> ShadowDialog.getLatestDialog() != progress);
        // The whole body arrives, so progress reaches 100 before the check rejects the file.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBar)).getProgress());
        assertEquals("100%", text(progress, R.id.tv_progress_pct));
        Dialog error = ShadowDialog.getLatestDialog();
        // The error dialog reuses the update dialog's title and message ids, and its button is
        // relabelled for retry.
        assertEquals("下载失败", text(error, R.id.tv_version));
        assertEquals("APK校验失败", text(error, R.id.tv_update_info));
        Button retry = error.findViewById(R.id.btn_update);
        assertEquals("重  试", retry.getText().toString());

        retry.performClick();
        // A retry sends a second request to /app.apk.
        UiThread.runUntil(() -> downloads.get() == 2);
    }

    @Test
    public void optionalUpdateIsSkippedWithBack_aDownloadCutShortIsAnErrorAndLeavesNoPartialApk() throws Exception {
        serveVersion(2);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        UiThread.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        // Back dismisses this update dialog.
        update.onBackPressed();
        assertFalse(update.isShowing());

        // Later requests get only 8 KiB of the declared 64 KiB before the connection closes.
        sentBytes = 8 * 1024;
        activity.onUpdateAvailable("1.0.1", 2, "修复问题", base + "/app.apk", false);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_update).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        UiThread.runUntil(() -> ShadowDialog.getLatestDialog() != progress);
        assertEquals("下载失败", text(ShadowDialog.getLatestDialog(), R.id.tv_version));
        // A failed download leaves no app_update.apk in the cache directory.
        assertFalse(new File(activity.getCacheDir(), "app_update.apk").exists());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        serveVersion(1);
        Robolectric.buildActivity(AppActivity.class).setup();
        // Waits for the up-to-date log, since the check finishes off the test thread.
        UiThread.runUntil(() -> logged("当前已是最新版本"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableServerIsACheckErrorWithoutADialog() throws Exception {
        // Without serveVersion, the property keeps the value it had before the test. The check
        // then logs its failure message and shows no dialog.
        Robolectric.buildActivity(AppActivity.class).setup();
        UiThread.runUntil(() -> logged("检查更新失败"));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
