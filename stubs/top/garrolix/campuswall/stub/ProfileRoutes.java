// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Profiles: public user pages (/u/{public_id}) with the posts the viewer may see. */
final class ProfileRoutes {
    static void register(StubServer server) {
        State s = server.state;
        // The user's card and, newest first, the posts under their name (not anonymous) the viewer can see.
        server.route("GET", "/api/v1/users/{public_id}", req -> {
            State.Account user = s.accountByPublicId(req.getInt("public_id", -1));
            if (user == null) throw Reply.fail(404, "用户不存在");
            List<State.Post> list = new ArrayList<>();
            for (State.Post post : s.posts) {
                if (post.authorId == user.id && !post.anonymous && s.canSee(post, req.user)) list.add(post);
            }
            list.sort(Comparator.comparingLong((State.Post p) -> -p.createdAt).thenComparingInt(p -> -p.id));
            List<Object> posts = new ArrayList<>();
            for (State.Post post : list) posts.add(s.postJson(post, req));
            return Reply.ok(Json.obj("user", s.userJson(user), "posts", posts));
        });
    }
}
