package top.garrolix.campuswall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * The web API client. Every reply is JSON; a reply outside 2xx throws ApiException with the
 * status and the server's message. The server address is one setting: the system property
 * campuswall.api, which defaults to the production site.
 */
public final class ApiClient {
    public static final String PRODUCTION = "https://campuswall.example";
    private static volatile String guestId = "";

    private ApiClient() {}

    public static final class ApiException extends IOException {
        public final int status;

        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static String baseUrl() {
        return System.getProperty("campuswall.api", PRODUCTION);
    }

    /**
     * A path on the server ("/uploads/1.png") or a link on the production site becomes an address
     * on the configured server; any other address is kept.
     */
    public static String resolve(String url) {
        if (url == null) return "";
        if (url.startsWith(PRODUCTION)) return baseUrl() + url.substring(PRODUCTION.length());
        if (url.startsWith("/")) return baseUrl() + url;
        return url;
    }

    public static void setGuestId(String id) {
        guestId = id == null ? "" : id;
    }

    public static String get(String path) throws IOException {
        return get(path, "");
    }

    public static String get(String path, String token) throws IOException {
        HttpURLConnection connection = open(path, token);
        connection.setRequestMethod("GET");
        return read(connection);
    }

    public static String postForm(String path, Map<String, String> fields) throws IOException {
        return postForm(path, fields, "");
    }

    public static String postForm(String path, Map<String, String> fields, String token) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = open(path, token);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    /** A connection to the path with the session token as bearer and the guest id. */
    static HttpURLConnection open(String path, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolve(path)).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (!guestId.isEmpty()) connection.setRequestProperty("X-Guest-Id", guestId);
        return connection;
    }

    /** The reply body; outside 2xx, an ApiException with the server's message. */
    static String read(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            InputStream in = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String body = "";
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                    body = bytes.toString("UTF-8");
                }
            }
            if (status < 200 || status >= 300) {
                String message = "请求失败（" + status + "）";
                try { message = new JSONObject(body).optString("message", message); } catch (Exception ignored) { }
                throw new ApiException(status, message);
            }
            return body;
        } finally {
            connection.disconnect();
        }
    }
}
