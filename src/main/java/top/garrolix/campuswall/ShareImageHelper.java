/*
 * Downloads an image from a URL into the app cache on a background thread, then opens the system
 * chooser to share it. The download sends the session token read when the call is made. The
 * chooser is started back on the activity's UI thread with a FileProvider content URI and the
 * given text. IO failures are shown as a long toast.
 */
package top.garrolix.campuswall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Downloads a share image into the cache and hands it to the system share sheet. */
public final class ShareImageHelper {
    /**
     * Static and single-threaded, so share downloads from every activity run one at a time in the
     * order requested.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private ShareImageHelper() {}

    /** Fetches url off the main thread as cache/name.png, then shares it with the text. */
    public static void shareUrl(Activity activity, String url, String name, String text) {
        // Read on the calling thread before the task is queued.
        String token = SessionStore.token(activity);
        EXECUTOR.execute(() -> {
            try {
                // The same name reuses the same cache file, so a later share overwrites the
                // earlier image.
                File file = new File(activity.getCacheDir(), name + ".png");
                HttpURLConnection connection = ApiClient.open(url, token);
                try {
                    int status = connection.getResponseCode();
                    // Outside 2xx, read() turns the reply into an ApiException with its message.
                    if (status < 200 || status >= 300) ApiClient.read(connection);
                    // FileOutputStream truncates any existing file; try-with-resources closes both
                    // streams even if copying fails.
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // read() returns -1 at end of stream, which ends the loop.
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                } finally {
                    // In finally, so the connection is released whether or not the copy throws.
                    connection.disconnect();
                }
                activity.runOnUiThread(() -> {
                    // The authority must match a FileProvider registered for the app, or
                    // getUriForFile throws IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(activity, "top.garrolix.campuswall.fileprovider", file);
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("image/png");
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    send.putExtra(Intent.EXTRA_TEXT, text);
                    // Without this grant the receiving app could not open the content URI.
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(send, "分享图片"));
                });
            } catch (IOException error) {
                // Only IOException is caught here; the message goes into the toast text.
                activity.runOnUiThread(() -> Toast.makeText(activity, "分享图片生成失败：" + error.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }
}
