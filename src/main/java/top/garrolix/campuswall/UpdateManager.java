/*
 * Checks a server version endpoint off the UI thread, offers an update dialog, downloads the APK
 * through DownloadManager and opens the package installer when that download completes. The
 * constructor registers the completion receiver at once, so destroy is needed to unregister it and
 * stop the executor. downloadId links the two halves: only the broadcast for the most recently
 * enqueued id leads to install. When installs from this app are not yet allowed, install parks the
 * Uri in pendingInstall and resumePendingInstall retries it later.
 */
package top.garrolix.campuswall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class UpdateManager {
    private final Activity activity;
    /**
     * One background thread, so version checks run one at a time, in submission order, off the UI
     * thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final BroadcastReceiver receiver;
    private boolean receiverRegistered;
    /**
     * Stays -1 until the first enqueue; each new download overwrites it, so only the latest
     * download's completion triggers an install.
     */
    private long downloadId = -1L;
    /**
     * Downloaded file waiting for install permission; null when nothing is waiting.
     */
    private Uri pendingInstall;

    public UpdateManager(Activity activity) {
        this.activity = activity;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // Completion broadcasts for any other download are ignored.
                if (completedId != downloadId) return;
                DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = manager.getUriForDownloadedFile(downloadId);
                // DownloadManager returns no Uri when the download did not finish successfully.
                if (uri == null) {
                    Toast.makeText(activity, "安装包下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                install(uri);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 a runtime receiver must declare an export flag; exporting lets the
        // system download service deliver this broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else activity.registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    /**
     * With manual true, progress, up-to-date and failure toasts are shown; automatic checks stay
     * silent unless a newer version exists.
     */
    public void check(boolean manual) {
        if (manual) Toast.makeText(activity, "正在检查更新…", Toast.LENGTH_SHORT).show();
        executor.execute(() -> {
            try {
                String json = ApiClient.get("/api/v1/app/version");
                JSONObject info = new JSONObject(json).getJSONObject("data");
                // A missing version_code falls back to the installed code and counts as no update;
                // with installed 12, server 13 opens the dialog while 12 or 11 returns here.
                int latest = info.optInt("version_code", BuildConfig.VERSION_CODE);
                if (latest <= BuildConfig.VERSION_CODE) {
                    if (manual) activity.runOnUiThread(() -> Toast.makeText(activity, "当前已是最新版本 3.14.1", Toast.LENGTH_SHORT).show());
                    return;
                }
                // The dialog must be built on the UI thread.
                activity.runOnUiThread(() -> showUpdate(info, latest));
            } catch (Exception e) {
                if (manual) activity.runOnUiThread(() -> Toast.makeText(activity, "检查更新失败：" + safeMessage(e), Toast.LENGTH_LONG).show());
            }
        });
    }

    public void resumePendingInstall() {
        if (pendingInstall == null) return;
        // Still not allowed: the Uri stays pending for a later call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) return;
        Uri uri = pendingInstall;
        // Cleared before install so a denied install can park it again without leaving a stale
        // copy.
        pendingInstall = null;
        install(uri);
    }

    public void destroy() {
        // After shutdownNow further check calls are rejected by the executor, so the manager
        // cannot be reused.
        executor.shutdownNow();
        if (receiverRegistered) {
            try { activity.unregisterReceiver(receiver); } catch (Exception ignored) { }
            receiverRegistered = false;
        }
    }

    private void showUpdate(JSONObject info, int latest) {
        String name = info.optString("version_name", "新版本");
        String notes = info.optString("changelog", "体验优化与问题修复");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + name)
                .setMessage(notes)
                .setNegativeButton("稍后", null)
                .setPositiveButton("立即更新", (d, which) -> download(info, name))
                .create();
        dialog.show();
        ThemeManager.applyDialog(dialog);
    }

    private void download(JSONObject info, String version) {
        // An empty result means the server gave no usable URL.
        String official = officialUrl(info.optString("download_url", ""));
        if (official.isEmpty()) {
            Toast.makeText(activity, "更新地址无效，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            String fileName = "campus-wall-" + version + ".apk";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(official));
            request.setTitle("星海中学校园墙 " + version);
            request.setDescription("正在下载校园墙更新…");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // App-specific external storage needs no storage permission and is removed with the
            // app.
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
            downloadId = manager.enqueue(request);
            Toast.makeText(activity, "已开始下载，完成后会自动打开安装", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(activity, "无法开始下载：" + safeMessage(e), Toast.LENGTH_LONG).show();
        }
    }

    private void install(Uri uri) {
        // From Android 8 installing needs a per-app unknown-sources grant; without it the Uri is
        // saved and the user is sent to settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            pendingInstall = uri;
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("允许安装更新")
                    .setMessage("请允许“星海中学校园墙”安装未知来源应用，返回后会自动继续安装。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去设置", (d, which) -> {
                        try {
                            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(settings);
                        } catch (Exception e) {
                            Toast.makeText(activity, "请手动在系统设置中允许安装未知应用", Toast.LENGTH_LONG).show();
                        }
                    })
                    .create();
            dialog.show();
            ThemeManager.applyDialog(dialog);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the installer read the content Uri that DownloadManager returned.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { activity.startActivity(intent); }
        catch (Exception e) { Toast.makeText(activity, "无法打开安装器：" + safeMessage(e), Toast.LENGTH_LONG).show(); }
    }

    // Always points the download at the official host, keeping only the path of absolute URLs.
    private static String officialUrl(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        String value = raw.trim();
        if (value.startsWith("http://") || value.startsWith("https://")) {
            Uri uri = Uri.parse(value);
            String path = uri.getEncodedPath();
            // An absolute URL with no path is rejected; otherwise only its encoded path is kept,
            // so its host, query and fragment are dropped.
            if (path == null || path.isEmpty()) return "";
            return "https://www.campus-wall.example" + path;
        }
        if (value.startsWith("/")) return "https://www.campus-wall.example" + value;
        // A relative value such as files/app.apk gets a slash inserted before it is joined to the
        // host.
        return "https://www.campus-wall.example/" + value;
    }

    private static String safeMessage(Exception e) {
        String message = e.getMessage();
        // A null or blank exception message is replaced by a generic network-error text.
        return message == null || message.trim().isEmpty() ? "网络异常" : message;
    }
}
