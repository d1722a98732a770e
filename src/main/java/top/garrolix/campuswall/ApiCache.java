package top.garrolix.campuswall;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A very small file-backed API response cache.
 *
 * <p>Each response is stored in its own file under the app cache directory,
 * named after a hash of its key.</p>
 */
public final class ApiCache {
    private static final int MAX_FILES = 80;
    /**
     * 24 hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DEFAULT_MAX_AGE = 24L * 60L * 60L * 1000L;
    private ApiCache() {}

    public static String get(Context context, String key) {
        return get(context, key, DEFAULT_MAX_AGE);
    }

    /**
     * Returns a cached API response, or an empty string if there is none.
     *
     * @param maxAgeMillis 0 or less keeps the cache valid regardless of age;
     *                     a positive value returns only entries younger than it.
     */
    public static String get(Context context, String key, long maxAgeMillis) {
        File file = file(context, key);
        // A missing or zero-length file counts as a miss. put never writes empty values, so ""
        // always means nothing usable was cached.
        if (!file.isFile() || file.length() <= 0) return "";
        // Age is measured from the file's last modification time, which is the last successful put
        // for this key.
        if (maxAgeMillis > 0 && System.currentTimeMillis() - file.lastModified() > maxAgeMillis) {
            return "";
        }
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return "";
        }
    }

    public static void put(Context context, String key, String value) {
        if (value == null || value.isEmpty()) return;
        File target = file(context, key);
        // The value is written to a sibling temp file and then renamed over the target, so readers
        // do not see a half-written entry.
        File temp = new File(target.getAbsolutePath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(value.getBytes(StandardCharsets.UTF_8));
            output.flush();
            // If the rename fails while the target exists, the old entry is deleted and the rename
            // is tried again.
            if (!temp.renameTo(target)) {
                target.delete();
                temp.renameTo(target);
            }
            prune(target.getParentFile());
        } catch (Exception ignored) {
            temp.delete();
        }
    }

    public static String publicKey(String path) {
        return "public:" + path;
    }

    public static String userKey(Context context, String path) {
        return "user:" + SessionStore.userId(context) + ":" + path;
    }

    private static File file(Context context, String key) {
        File base = new File(context.getCacheDir(), "api_cache");
        if (!base.exists()) base.mkdirs();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            // Only the first 16 of the 32 SHA-256 bytes are used, giving a 32-character hex file
            // name.
            for (int index = 0; index < 16; index++) name.append(String.format("%02x", hash[index]));
            return new File(base, name + ".json");
        } catch (Exception ignored) {
            // Fallback when SHA-256 is unavailable. These names are shorter, can be negative and
            // can collide between keys.
            return new File(base, String.valueOf(key.hashCode()) + ".json");
        }
    }

    private static void prune(File folder) {
        File[] files = folder.listFiles();
        if (files == null || files.length <= MAX_FILES) return;
        // Oldest first; remove enough to get 10 below the limit.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        // For example, 85 files deletes 85 - 80 + 10 = 15, leaving 70.
        for (int index = 0; index < files.length - MAX_FILES + 10; index++) files[index].delete();
    }
}
