// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One parsed request: query, form fields (urlencoded or multipart), files, path params, session. */
public final class Request {
    /** One uploaded file part. */
    public static final class FilePart {
        public final String field, filename, contentType;
        public final byte[] bytes;

        FilePart(String field, String filename, String contentType, byte[] bytes) {
            this.field = field;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final String method, path;
    public final Map<String, String> query = new HashMap<>();
    public final Map<String, String> form = new HashMap<>();
    public final Map<String, List<FilePart>> files = new HashMap<>();
    public final Map<String, String> params = new HashMap<>();
    /** The bearer token sent ("" when none). */
    public final String token;
    /** The X-Guest-Id header, else the guest_id field ("" when none). */
    public final String guestId;
    /** The logged-in, not banned account of the token, or null. */
    public State.Account user;

    private Request(String method, String path, String token, String guestId) {
        this.method = method;
        this.path = path;
        this.token = token;
        this.guestId = guestId;
    }

    /** A path param, else a form field, else a query param; "" when absent. */
    public String get(String name) {
        String value = params.get(name);
        if (value == null) value = form.get(name);
        if (value == null) value = query.get(name);
        return value == null ? "" : value;
    }

    public String get(String name, String fallback) {
        String value = get(name).trim();
        return value.isEmpty() ? fallback : value;
    }

    public int getInt(String name, int fallback) {
        try { return Integer.parseInt(get(name).trim()); } catch (NumberFormatException e) { return fallback; }
    }

    /** "1" or "true". */
    public boolean flag(String name) {
        String value = get(name).trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public List<FilePart> files(String field) {
        List<FilePart> list = files.get(field);
        return list == null ? new ArrayList<>() : list;
    }

    /** The logged-in account, or a 401 Failure. */
    public State.Account requireUser() {
        if (user == null) throw Reply.fail(401, "请先登录");
        return user;
    }

    /** A logged-in manager (admin_level > 0), else 401 / 403. */
    public State.Account requireManager() {
        State.Account account = requireUser();
        if (account.adminLevel <= 0) throw Reply.fail(403, "需要管理员权限");
        return account;
    }

    public boolean isManager() {
        return user != null && user.adminLevel > 0;
    }

    /** Who acts, for likes and votes: "u{id}" for an account, "g{guest id}" for a guest, null for neither. */
    public String actorKey() {
        if (user != null) return "u" + user.id;
        return guestId.isEmpty() ? null : "g" + guestId;
    }

    static Request read(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        Map<String, String> form = new HashMap<>();
        Map<String, List<FilePart>> files = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            int at = type.indexOf("boundary=");
            if (at >= 0) parseMultipart(body, type.substring(at + 9).replace("\"", "").split(";")[0].trim(), form, files);
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
        }
        String guest = exchange.getRequestHeaders().getFirst("X-Guest-Id");
        if (guest == null || guest.trim().isEmpty()) guest = form.getOrDefault("guest_id", "");
        Request request = new Request(exchange.getRequestMethod().toUpperCase(), exchange.getRequestURI().getPath(), token, guest.trim());
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), request.query);
        request.form.putAll(form);
        request.files.putAll(files);
        return request;
    }

    private static void parseUrlEncoded(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> form, Map<String, List<FilePart>> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = Math.max(dataStart, next - 2); // CRLF before the next delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (filename != null) {
                String contentType = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) contentType = line.substring(13).trim();
                }
                files.computeIfAbsent(name, k -> new ArrayList<>()).add(new FilePart(name, filename, contentType, data));
            } else if (name != null) {
                form.put(name, new String(data, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String headerParam(String headers, String key) {
        String marker = key + "=\"";
        int from = 0;
        while (true) {
            int at = headers.indexOf(marker, from);
            if (at < 0) return null;
            char before = at == 0 ? ' ' : headers.charAt(at - 1);
            if (before == ' ' || before == ';') {
                int end = headers.indexOf('"', at + marker.length());
                return end < 0 ? null : headers.substring(at + marker.length(), end);
            }
            from = at + 1;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
