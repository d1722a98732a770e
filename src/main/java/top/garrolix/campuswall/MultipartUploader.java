package top.garrolix.campuswall;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Multipart uploads of posts, comments, teacher applications and avatars, with progress. */
public final class MultipartUploader {
    /** Receives the percent (0..100) of the file bytes sent so far. */
    public interface Progress {
        void onProgress(int percent);
    }

    private MultipartUploader() {}

    /** Creates a post with its media; returns the reply body. */
    public static String uploadPost(Context context, String section, String content, boolean anonymous, String visibility,
            String quoteTargetType, int quoteTargetId, String guestName, List<Uri> media, String token, Progress progress) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("section", section);
        fields.put("content", content);
        fields.put("anonymous", anonymous ? "1" : "0");
        fields.put("visibility", visibility);
        fields.put("quote_target_type", quoteTargetType);
        fields.put("quote_target_id", String.valueOf(quoteTargetId));
        fields.put("guest_name", guestName);
        return upload(context, "/api/v1/posts", fields, "media", media, token, progress);
    }

    /** Adds a comment (replyToId 0 = top level) with its media; returns the reply body. */
    public static String uploadPostComment(Context context, int postId, String content, boolean anonymous, String guestName,
            int replyToId, List<Uri> media, String token, Progress progress) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("content", content);
        fields.put("anonymous", anonymous ? "1" : "0");
        fields.put("guest_name", guestName);
        fields.put("reply_to_id", String.valueOf(replyToId));
        return upload(context, "/api/v1/posts/" + postId + "/comments", fields, "media", media, token, progress);
    }

    /** Submits a teacher profile for review with its photos; returns the reply body. */
    public static String uploadTeacherApplication(Context context, String name, String school, String department, String subject,
            String title, String bio, boolean retired, String applicantName, String contact, List<Uri> photos, String token,
            Progress progress) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("name", name);
        fields.put("school", school);
        fields.put("department", department);
        fields.put("subject", subject);
        fields.put("title", title);
        fields.put("bio", bio);
        fields.put("retired", retired ? "1" : "0");
        fields.put("applicant_name", applicantName);
        fields.put("contact", contact);
        return upload(context, "/api/v1/teacher-applications", fields, "photos", photos, token, progress);
    }

    /** Replaces the signed-in user's avatar; returns the reply body. */
    public static String uploadAvatar(Context context, Uri uri, String token, Progress progress) throws IOException {
        return upload(context, "/api/v1/me/avatar", new LinkedHashMap<>(), "avatar", Collections.singletonList(uri), token, progress);
    }

    /**
     * Streams the body in chunks, so the percent follows the bytes really written. A file of
     * unknown size counts as 0 bytes; 100 is reported once every file is written.
     */
    private static String upload(Context context, String path, Map<String, String> fields, String fileField, List<Uri> files,
            String token, Progress progress) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        String boundary = "----campuswall" + System.nanoTime();
        String[] names = new String[files.size()];
        long total = 0;
        for (int i = 0; i < files.size(); i++) {
            long[] size = {0};
            names[i] = describe(resolver, files.get(i), size);
            total += size[0];
        }
        HttpURLConnection connection = ApiClient.open(path, token);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(16 * 1024);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        progress.onProgress(0);
        try (OutputStream out = connection.getOutputStream()) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                    + (field.getValue() == null ? "" : field.getValue()) + "\r\n");
            }
            long sent = 0;
            int last = 0;
            byte[] buffer = new byte[16 * 1024];
            for (int i = 0; i < files.size(); i++) {
                Uri uri = files.get(i);
                String type = resolver.getType(uri);
                if (type == null) type = URLConnection.guessContentTypeFromName(names[i]);
                if (type == null) type = "application/octet-stream";
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                    + names[i].replace("\"", "") + "\"\r\nContent-Type: " + type + "\r\n\r\n");
                try (InputStream in = resolver.openInputStream(uri)) {
                    if (in == null) throw new IOException("无法读取文件：" + names[i]);
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        sent += n;
                        int percent = total > 0 ? (int) Math.min(99, sent * 100 / total) : 0;
                        if (percent > last) progress.onProgress(last = percent);
                    }
                }
                write(out, "\r\n");
            }
            write(out, "--" + boundary + "--\r\n");
        }
        progress.onProgress(100);
        return ApiClient.read(connection);
    }

    /** The display name (or the uri's last segment) and, into size[0], the size when known. */
    private static String describe(ContentResolver resolver, Uri uri, long[] size) {
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) name = cursor.getString(nameIndex);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size[0] = Math.max(0, cursor.getLong(sizeIndex));
            }
        }
        if (name == null || name.isEmpty()) name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()) name = "file";
        if (size[0] == 0 && "file".equals(uri.getScheme()) && uri.getPath() != null) size[0] = new File(uri.getPath()).length();
        return name;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
