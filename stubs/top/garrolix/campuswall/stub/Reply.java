// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** One HTTP answer: status, content type and body. */
public final class Reply {
    public final int status;
    public final String contentType;
    public final byte[] body;

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** Thrown by a handler (or Request.requireUser) to answer at once with the reply. */
    public static final class Failure extends RuntimeException {
        public final Reply reply;

        public Failure(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    /** {"ok":true,"data":data, extra keys...} with extra given as key, value pairs (e.g. "pagination", map). */
    public static Reply ok(Object data, Object... extra) {
        Map<String, Object> root = Json.obj("ok", true, "data", data);
        root.putAll(Json.obj(extra));
        return json(200, root);
    }

    /** {"ok":false,"message":message} with the status. */
    public static Reply error(int status, String message) {
        return json(status, Json.obj("ok", false, "message", message));
    }

    /** A Failure to throw: {@code throw Reply.fail(404, "帖子不存在");} */
    public static Failure fail(int status, String message) {
        return new Failure(error(status, message));
    }

    public static Reply json(int status, Object root) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(root).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(byte[] body, String contentType) {
        return new Reply(200, contentType, body);
    }
}
