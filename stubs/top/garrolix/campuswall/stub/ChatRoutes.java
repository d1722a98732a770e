// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Private conversations and messages (text and voice) between accounts. */
final class ChatRoutes {
    private ChatRoutes() {}

    static void register(StubServer server) {
        State s = server.state;
        // One row per other account, newest conversation first, with its unread count; "unread" is the total.
        server.route("GET", "/api/v1/chat/conversations", req -> {
            State.Account me = req.requireUser();
            Map<Integer, State.Message> last = new LinkedHashMap<>();
            Map<Integer, Integer> unread = new LinkedHashMap<>();
            for (State.Message m : sorted(s)) {
                if (m.fromId != me.id && m.toId != me.id) continue;
                int peer = m.fromId == me.id ? m.toId : m.fromId;
                last.put(peer, m);
                unread.merge(peer, m.toId == me.id && !m.read ? 1 : 0, Integer::sum);
            }
            List<Integer> peers = new ArrayList<>(last.keySet());
            peers.sort(Comparator.comparingLong((Integer p) -> -last.get(p).createdAt).thenComparingInt(p -> -last.get(p).id));
            List<Object> rows = new ArrayList<>();
            int total = 0;
            for (int peerId : peers) {
                State.Account peer = s.account(peerId);
                State.Message m = last.get(peerId);
                if (peer == null) continue;
                total += unread.get(peerId);
                rows.add(Json.obj("public_id", peer.publicId, "nickname", peer.nickname, "avatar", peer.avatar,
                    "admin_level", peer.adminLevel, "role_name", peer.roleName, "last_type", m.type,
                    "last_message", m.content, "last_at", State.iso(m.createdAt), "unread_count", unread.get(peerId)));
            }
            return Reply.ok(rows, "unread", total);
        });
        // The thread with one account, oldest first, each message with its sender's dress.
        server.route("GET", "/api/v1/chat/{public_id}/messages", req -> {
            State.Account me = req.requireUser();
            State.Account peer = peer(s, req, me);
            List<Object> list = new ArrayList<>();
            for (State.Message m : sorted(s)) {
                if (!between(m, me, peer)) continue;
                Map<String, Object> json = s.messageJson(m);
                json.put("mine", m.fromId == me.id);
                json.put("sender_dress_style", (m.fromId == me.id ? me : peer).dress);
                json.put("voice_url", "voice".equals(m.type) ? "/api/v1/chat/voice/" + m.id : "");
                list.add(json);
            }
            Map<String, Object> user = Json.obj("public_id", peer.publicId, "nickname", peer.nickname, "avatar", peer.avatar,
                "admin_level", peer.adminLevel, "role_name", peer.roleName, "dress_style", peer.dress);
            return Reply.ok(Json.obj("user", user, "messages", list));
        });
        // A text message; the receiver gets a notification that links back to the thread.
        server.route("POST", "/api/v1/chat/{public_id}/messages", req -> {
            State.Account me = req.requireUser();
            State.Account peer = peer(s, req, me);
            String content = req.get("content").trim();
            if (content.isEmpty()) throw Reply.fail(400, "消息内容不能为空");
            State.Message m = s.addMessage(me, peer, "text", content, 0, false, 0);
            s.notify(peer.id, "system", me.nickname + " 给你发来私信", State.snippet(content), "/chat/" + me.publicId);
            return Reply.ok(s.messageJson(m));
        });
        // Marks what the other account sent me as read.
        server.route("POST", "/api/v1/chat/{public_id}/read", req -> {
            State.Account me = req.requireUser();
            State.Account peer = peer(s, req, me);
            int marked = 0;
            for (State.Message m : s.messages) {
                if (m.fromId == peer.id && m.toId == me.id && !m.read) {
                    m.read = true;
                    marked++;
                }
            }
            return Reply.ok(Json.obj("read", marked));
        });
        // A voice clip's audio, only for the two accounts of its conversation.
        server.route("GET", "/api/v1/chat/voice/{id}", req -> {
            State.Account me = req.requireUser();
            for (State.Message m : s.messages) {
                if (m.id != req.getInt("id", 0) || !"voice".equals(m.type)) continue;
                if (m.fromId != me.id && m.toId != me.id) throw Reply.fail(403, "无权收听这条语音");
                State.Upload upload = s.uploads.get(m.audio.substring("/uploads/".length()));
                if (upload == null) break;
                return Reply.bytes(upload.bytes, upload.contentType);
            }
            throw Reply.fail(404, "语音不存在");
        });
    }

    /** The account named by the public_id param; 404 when none, 400 for oneself. */
    private static State.Account peer(State s, Request req, State.Account me) {
        State.Account peer = s.accountByPublicId(req.getInt("public_id", -1));
        if (peer == null) throw Reply.fail(404, "用户不存在");
        if (peer.id == me.id) throw Reply.fail(400, "不能给自己发私信");
        return peer;
    }

    private static boolean between(State.Message m, State.Account a, State.Account b) {
        return (m.fromId == a.id && m.toId == b.id) || (m.fromId == b.id && m.toId == a.id);
    }

    /** All messages, oldest first. */
    private static List<State.Message> sorted(State s) {
        List<State.Message> list = new ArrayList<>(s.messages);
        list.sort(Comparator.comparingLong((State.Message m) -> m.createdAt).thenComparingInt(m -> m.id));
        return list;
    }
}
