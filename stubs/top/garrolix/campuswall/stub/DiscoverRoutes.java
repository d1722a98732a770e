// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Discover: news detail, scenery photo list and detail, feedback intake. */
final class DiscoverRoutes {
    private DiscoverRoutes() {}

    static void register(StubServer server) {
        State s = server.state;
        // The item with its full text ("content"); a hidden one is gone as on the list.
        server.route("GET", "/api/v1/news/{id}", req -> {
            State.News n = s.newsItem(req.getInt("id", 0));
            if (n == null || n.hidden) throw Reply.fail(404, "讯息不存在");
            return Reply.ok(s.newsJson(n));
        });
        // The shown photos, newest first.
        server.route("GET", "/api/v1/scenery", req -> {
            List<State.Scenery> photos = new ArrayList<>();
            for (State.Scenery photo : s.scenery) if (!photo.hidden) photos.add(photo);
            photos.sort(Comparator.comparingLong((State.Scenery photo) -> photo.createdAt).reversed());
            List<Object> items = new ArrayList<>();
            for (State.Scenery photo : photos) items.add(s.sceneryJson(photo));
            return Reply.ok(items);
        });
        server.route("GET", "/api/v1/scenery/{id}", req -> {
            State.Scenery photo = s.sceneryPhoto(req.getInt("id", 0));
            if (photo == null || photo.hidden) throw Reply.fail(404, "照片不存在");
            return Reply.ok(s.sceneryJson(photo));
        });
        // Kept for the admin centre's reports; a guest's feedback has userId 0.
        server.route("POST", "/api/v1/feedback", req -> {
            String content = req.get("content").trim();
            if (content.isEmpty()) throw Reply.fail(422, "请填写反馈内容");
            State.Feedback feedback = new State.Feedback();
            feedback.id = s.nextId("feedback");
            feedback.userId = req.user == null ? 0 : req.user.id;
            feedback.content = content;
            feedback.contact = req.get("contact").trim();
            feedback.createdAt = State.now();
            s.feedback.add(feedback);
            return Reply.ok(Json.obj("id", feedback.id, "content", feedback.content, "contact", feedback.contact,
                "handled", feedback.handled, "created_at", State.iso(feedback.createdAt)));
        });
    }
}
