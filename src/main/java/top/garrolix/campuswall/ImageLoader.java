package top.garrolix.campuswall;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image off the main thread with the session token as bearer, decoded down to about the
 * requested size. A view that was handed another URL meanwhile keeps that one.
 */
public final class ImageLoader {
    public interface Callback {
        void onSuccess();
        void onError();
    }

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ImageLoader() {}

    public static void load(String url, ImageView view, int width, int height) {
        load(url, view, width, height, SessionStore.token(view.getContext()), null);
    }

    public static void load(String url, ImageView view, int width, int height, String token, Callback callback) {
        view.setTag(url);
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = ApiClient.open(url, token);
                byte[] bytes;
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    bytes = out.toByteArray();
                } finally {
                    connection.disconnect();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                int sample = 1;
                while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2;
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } catch (Exception ignored) {
            }
            Bitmap result = bitmap;
            MAIN.post(() -> {
                if (!url.equals(view.getTag())) return;
                if (result != null) view.setImageBitmap(result);
                if (callback != null) {
                    if (result != null) callback.onSuccess();
                    else callback.onError();
                }
            });
        });
    }
}
