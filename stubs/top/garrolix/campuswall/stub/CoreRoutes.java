// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import top.garrolix.campuswall.stub.State.Account;
import top.garrolix.campuswall.stub.State.Comment;
import top.garrolix.campuswall.stub.State.Post;

/** Accounts, feed, posts, comments, votes, quotes, search, notifications, presence, uploads, news list, app version. */
final class CoreRoutes {
    static final String APK = "campus-wall-3.15.0.apk";

    private CoreRoutes() {}

    static void register(StubServer server) {
        State s = server.state;
        server.route("POST", "/api/v1/auth/login", req -> login(s, req));
        server.route("POST", "/api/v1/auth/register", req -> register(s, req));
        server.route("POST", "/api/v1/auth/logout", req -> {
            s.tokens.remove(req.token);
            return Reply.ok(Json.obj());
        });
        server.route("POST", "/api/v1/account/appeal", req -> appeal(s, req));
        server.route("GET", "/api/v1/me", req -> Reply.ok(s.userJson(req.requireUser())));
        server.route("POST", "/api/v1/me/avatar", req -> {
            Account user = req.requireUser();
            List<Request.FilePart> files = req.files("avatar");
            if (files.isEmpty()) throw Reply.fail(400, "请选择头像图片");
            user.avatar = s.saveUpload(files.get(0));
            return Reply.ok(s.userJson(user));
        });
        server.route("GET", "/api/v1/me/dress", req -> Reply.ok(dress(req.requireUser())));
        server.route("POST", "/api/v1/me/dress", req -> setDress(req));
        server.route("GET", "/api/v1/posts", req -> feed(s, req));
        server.route("POST", "/api/v1/posts", req -> createPost(s, req));
        server.route("GET", "/api/v1/posts/{id}", req -> {
            Post post = visiblePost(s, req);
            post.views++;
            Map<String, Object> json = s.postJson(post, req);
            json.put("comments", s.commentTree(post, req));
            return Reply.ok(json);
        });
        server.route("POST", "/api/v1/posts/{id}/like", req -> {
            Post post = visiblePost(s, req);
            String actor = req.actorKey();
            if (actor == null) throw Reply.fail(401, "请先登录");
            boolean liked = s.toggleLike(post, actor, req.user);
            return Reply.ok(Json.obj("liked", liked, "count", post.likes.size(), "like_count", post.likes.size()));
        });
        server.route("POST", "/api/v1/posts/{id}/delete", req -> {
            Post post = s.post(req.getInt("id", 0));
            if (post == null) throw Reply.fail(404, "帖子不存在或已删除");
            mayDelete(req, post.authorId, post.guestId, "只能删除自己的帖子");
            s.posts.remove(post);
            s.comments.removeIf(c -> c.postId == post.id);
            return Reply.ok(Json.obj("id", post.id, "deleted", true));
        });
        server.route("POST", "/api/v1/posts/{id}/comments", req -> createComment(s, req));
        server.route("POST", "/api/v1/post-comments/{id}/delete", req -> {
            Comment comment = s.comment(req.getInt("id", 0));
            if (comment == null) throw Reply.fail(404, "评论不存在或已删除");
            mayDelete(req, comment.authorId, comment.guestId, "只能删除自己的评论");
            Set<Integer> gone = new HashSet<>();
            gone.add(comment.id);
            for (boolean grew = true; grew; ) {
                grew = false;
                for (Comment c : s.comments) if (gone.contains(c.replyToId) && gone.add(c.id)) grew = true;
            }
            s.comments.removeIf(c -> gone.contains(c.id));
            return Reply.ok(Json.obj("id", comment.id, "deleted", true));
        });
        server.route("POST", "/api/v1/comments/{type}/{id}/vote", req -> vote(s, req));
        server.route("GET", "/api/v1/quotes/{type}/{id}", req -> {
            Map<String, Object> quote = s.quoteJson(req.get("type"), req.getInt("id", 0));
            if (quote == null) throw Reply.fail(404, "引用的内容不存在或不可见");
            return Reply.ok(quote);
        });
        server.route("GET", "/api/v1/search", req -> search(s, req));
        server.route("GET", "/api/v1/notifications", req -> notifications(s, req));
        server.route("GET", "/api/v1/notifications/unread-count", req -> {
            Account user = req.requireUser();
            int unread = 0;
            for (State.Notification n : s.notifications) if (n.userId == user.id && !n.read) unread++;
            return Reply.ok(Json.obj("unread", unread));
        });
        server.route("POST", "/api/v1/notifications/{id}/read", req -> {
            Account user = req.requireUser();
            for (State.Notification n : s.notifications) {
                if (n.id == req.getInt("id", 0) && n.userId == user.id) {
                    n.read = true;
                    return Reply.ok(Json.obj("id", n.id, "is_read", true));
                }
            }
            throw Reply.fail(404, "消息不存在");
        });
        server.route("POST", "/api/v1/presence/heartbeat", req -> heartbeat(s, req));
        server.route("GET", "/api/v1/presence/online-users", req -> {
            req.requireManager();
            prunePresence(s);
            List<Object> users = new ArrayList<>();
            int guests = 0;
            for (Map.Entry<String, Long> seen : s.presence.entrySet()) {
                if (seen.getKey().startsWith("g")) {
                    guests++;
                    continue;
                }
                Account account = s.account(Integer.parseInt(seen.getKey().substring(1)));
                if (account == null) continue;
                Map<String, Object> json = s.userJson(account);
                json.put("last_seen", State.iso(seen.getValue()));
                users.add(json);
            }
            return Reply.ok(Json.obj("users", users, "guests", guests, "total", users.size() + guests));
        });
        server.route("POST", "/api/v1/teacher-applications", req -> {
            String name = req.get("name").trim();
            if (name.length() < 2) throw Reply.fail(400, "教师姓名至少 2 个字符");
            List<Request.FilePart> photos = req.files("photos");
            if (photos.size() > 9) throw Reply.fail(400, "最多上传 9 张照片");
            State.TeacherApplication application = new State.TeacherApplication();
            application.id = s.nextId("application");
            application.userId = req.user == null ? 0 : req.user.id;
            application.guestId = req.guestId;
            for (String key : new String[] {"name", "school", "department", "subject", "title", "bio", "retired", "applicant_name", "contact"}) {
                application.fields.put(key, req.get(key).trim());
            }
            for (Request.FilePart photo : photos) application.photos.add(s.saveUpload(photo));
            application.createdAt = State.now();
            s.applications.add(application);
            return Reply.ok(s.applicationJson(application));
        });
        server.route("GET", "/api/v1/news", req -> {
            String category = req.get("category", "all");
            List<Object> items = new ArrayList<>();
            List<State.News> list = new ArrayList<>();
            for (State.News n : s.news) if (!n.hidden && ("all".equals(category) || category.equals(n.category))) list.add(n);
            list.sort(Comparator.comparingLong((State.News n) -> n.createdAt).reversed());
            Map<String, Object> pagination = page(req, list.size());
            int from = ((int) pagination.get("page") - 1) * (int) pagination.get("per_page");
            for (State.News n : list.subList(from, Math.min(list.size(), from + (int) pagination.get("per_page")))) items.add(s.newsJson(n));
            return Reply.ok(items, "pagination", pagination);
        });
        server.route("GET", "/api/v1/app/version", req -> Reply.ok(Json.obj("version_code", 73, "version_name", "3.15.0",
            "changelog", "新增扮装中心；修复若干问题。", "download_url", "/downloads/" + APK, "force_update", false)));
        server.route("GET", "/uploads/{name}", req -> {
            State.Upload upload = s.uploads.get(req.get("name"));
            if (upload == null) throw Reply.fail(404, "文件不存在");
            return Reply.bytes(upload.bytes, upload.contentType);
        });
    }

    private static Reply login(State s, Request req) {
        String username = req.get("username").trim();
        String password = req.get("password");
        if (username.isEmpty() || password.isEmpty()) throw Reply.fail(400, "请填写用户名和密码");
        Account account = s.accountByUsername(username);
        if (account == null || !account.password.equals(password)) throw Reply.fail(401, "用户名或密码错误");
        if (account.banned) {
            throw Reply.fail(403, "账号已被封禁" + (account.banReason.isEmpty() ? "" : "（" + account.banReason + "）") + "，可提交申诉");
        }
        return Reply.ok(Json.obj("token", s.newToken(account), "user", s.userJson(account)));
    }

    private static Reply register(State s, Request req) {
        String username = req.get("username").trim();
        String password = req.get("password");
        String nickname = req.get("nickname").trim();
        if (!username.matches("[A-Za-z0-9_]{4,20}")) throw Reply.fail(400, "用户名需为 4-20 位字母、数字或下划线");
        if (password.length() < 8) throw Reply.fail(400, "密码至少 8 位");
        if (nickname.isEmpty()) throw Reply.fail(400, "请填写昵称");
        if (s.accountByUsername(username) != null) throw Reply.fail(400, "用户名已被注册");
        String section = req.get("section");
        Account account = s.addAccount(username, password, nickname, State.SECTIONS.containsKey(section) ? section : "middle", 0);
        return Reply.ok(Json.obj("token", s.newToken(account), "user", s.userJson(account)));
    }

    private static Reply appeal(State s, Request req) {
        Account account = s.accountByUsername(req.get("username").trim());
        if (account == null || !account.password.equals(req.get("password"))) throw Reply.fail(401, "用户名或密码错误");
        if (!account.banned) throw Reply.fail(400, "该账号未被封禁，无需申诉");
        String content = req.get("content").trim();
        if (content.length() < 5) throw Reply.fail(400, "申诉说明至少 5 个字");
        State.Appeal appeal = new State.Appeal();
        appeal.id = s.nextId("appeal");
        appeal.accountId = account.id;
        appeal.username = account.username;
        appeal.reason = content;
        appeal.createdAt = State.now();
        s.appeals.add(appeal);
        return Reply.ok(Json.obj("id", appeal.id, "status", appeal.status));
    }

    private static Map<String, Object> dress(Account user) {
        return Json.obj("selected", user.dress, "custom", user.exclusiveDresses.contains(user.dress),
            "options", State.PUBLIC_DRESSES, "exclusive_options", State.EXCLUSIVE_DRESSES,
            "owned_exclusive", new ArrayList<Object>(user.exclusiveDresses));
    }

    private static Reply setDress(Request req) {
        Account user = req.requireUser();
        String style = req.get("style").trim().toLowerCase();
        if (!style.isEmpty() && !hasKey(State.PUBLIC_DRESSES, style)) {
            if (!hasKey(State.EXCLUSIVE_DRESSES, style)) throw Reply.fail(400, "没有这款装扮");
            if (!user.exclusiveDresses.contains(style)) throw Reply.fail(403, "这款装扮为账号专属，不能使用");
        }
        user.dress = style;
        return Reply.ok(dress(user));
    }

    private static boolean hasKey(List<Map<String, Object>> options, String key) {
        for (Map<String, Object> option : options) if (key.equals(option.get("key"))) return true;
        return false;
    }

    /** page and per_page from the query: {page, per_page, total, pages}; the page is kept within 1..pages. */
    static Map<String, Object> page(Request req, int total) {
        int perPage = Math.max(1, Math.min(100, req.getInt("per_page", 20)));
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        int page = Math.max(1, Math.min(pages, req.getInt("page", 1)));
        return Json.obj("page", page, "per_page", perPage, "total", total, "pages", pages);
    }

    private static boolean matches(State s, Post post, String q) {
        return post.content.toLowerCase().contains(q)
            || (!post.anonymous && s.displayName(post.authorId, false, post.guestName).toLowerCase().contains(q))
            || State.SCHOOLS.getOrDefault(post.school, "").contains(q);
    }

    /** Views, likes and comments, less two points per hour of age. */
    private static double hotScore(State s, Post post) {
        return post.views + 10.0 * post.likes.size() + 5.0 * s.commentCount(post) - 2.0 * (State.now() - post.createdAt) / 3600_000.0;
    }

    private static Reply feed(State s, Request req) {
        String section = req.get("section", "all");
        String school = req.get("school", "all");
        String q = req.get("q").trim().toLowerCase();
        List<Post> list = new ArrayList<>();
        for (Post post : s.posts) {
            if (!s.canSee(post, req.user)) continue;
            if (!"all".equals(section) && !section.equals(post.section)) continue;
            if (!"all".equals(school) && !school.equals(post.school)) continue;
            if (!q.isEmpty() && !matches(s, post, q)) continue;
            list.add(post);
        }
        if ("hot".equals(req.get("sort"))) list.sort(Comparator.comparingDouble((Post p) -> -hotScore(s, p)));
        else list.sort(Comparator.comparingLong((Post p) -> -p.createdAt).thenComparingInt(p -> -p.id));
        Map<String, Object> pagination = page(req, list.size());
        int perPage = (int) pagination.get("per_page");
        int from = ((int) pagination.get("page") - 1) * perPage;
        List<Object> data = new ArrayList<>();
        for (Post post : list.subList(from, Math.min(list.size(), from + perPage))) data.add(s.postJson(post, req));
        return Reply.ok(data, "pagination", pagination);
    }

    private static Post visiblePost(State s, Request req) {
        Post post = s.post(req.getInt("id", 0));
        if (post == null || !s.canSee(post, req.user)) throw Reply.fail(404, "帖子不存在或已删除");
        return post;
    }

    private static void mayDelete(Request req, int authorId, String guestId, String message) {
        if (State.owns(req, authorId, guestId) || req.isManager()) return;
        if (req.user == null) throw Reply.fail(401, "请先登录");
        throw Reply.fail(403, message);
    }

    private static Reply createPost(State s, Request req) {
        String content = req.get("content").trim();
        List<Request.FilePart> files = req.files("media");
        if (content.isEmpty() && files.isEmpty()) throw Reply.fail(400, "请输入内容或选择照片/视频");
        if (files.size() > 9) throw Reply.fail(400, "一次最多上传 9 个附件");
        Post post = new Post();
        String quoteType = req.get("quote_target_type").trim();
        int quoteId = req.getInt("quote_target_id", 0);
        if (!quoteType.isEmpty() && quoteId > 0) {
            if (s.quoteJson(quoteType, quoteId) == null) throw Reply.fail(400, "引用的内容不存在或不可见");
            post.quoteType = "comment".equals(quoteType) ? "post_comment" : quoteType;
            post.quoteId = quoteId;
        }
        String section = req.get("section");
        String visibility = req.get("visibility");
        post.id = s.nextId("post");
        post.authorId = req.user == null ? 0 : req.user.id;
        post.guestName = req.user == null ? req.get("guest_name").trim() : "";
        post.guestId = req.user == null ? req.guestId : "";
        post.anonymous = req.flag("anonymous") || (req.user == null && post.guestName.isEmpty());
        post.school = req.user == null ? "shenfu" : req.user.school;
        post.section = State.SECTIONS.containsKey(section) ? section : "middle";
        post.visibility = req.user != null && ("friends".equals(visibility) || "private".equals(visibility)) ? visibility : "public";
        post.content = content;
        for (Request.FilePart file : files) post.media.add(s.saveMedia(file));
        post.createdAt = State.now();
        s.posts.add(post);
        return Reply.ok(s.postJson(post, req));
    }

    private static Reply createComment(State s, Request req) {
        Post post = visiblePost(s, req);
        String content = req.get("content").trim();
        List<Request.FilePart> files = req.files("media");
        if (content.isEmpty() && files.isEmpty()) throw Reply.fail(400, "请写点内容，或选择照片、视频");
        if (files.size() > 9) throw Reply.fail(400, "一次最多上传 9 个附件");
        int replyTo = Math.max(0, req.getInt("reply_to_id", 0));
        if (replyTo > 0) {
            Comment parent = s.comment(replyTo);
            if (parent == null || parent.postId != post.id) throw Reply.fail(400, "回复的评论不存在");
        }
        String guestName = req.user == null ? req.get("guest_name").trim() : "";
        boolean anonymous = req.flag("anonymous") || (req.user == null && guestName.isEmpty());
        List<State.Media> media = new ArrayList<>();
        for (Request.FilePart file : files) media.add(s.saveMedia(file));
        Comment comment = s.addComment(post, req.user, guestName, req.user == null ? req.guestId : "", anonymous, content,
            media, replyTo, State.now());
        return Reply.ok(s.commentJson(comment, req));
    }

    private static Reply vote(State s, Request req) {
        int value = req.getInt("value", 0);
        if (value != 1 && value != -1) throw Reply.fail(400, "投票值只能是 1 或 -1");
        String actor = req.actorKey();
        if (actor == null) throw Reply.fail(401, "请先登录");
        String type = req.get("type");
        int id = req.getInt("id", 0);
        Map<String, Integer> votes = null;
        if ("post_comment".equals(type) || "comment".equals(type)) {
            Comment comment = s.comment(id);
            if (comment != null) votes = comment.votes;
        } else if ("teacher_comment".equals(type)) {
            State.TeacherComment comment = s.teacherComment(id);
            if (comment != null) votes = comment.votes;
        }
        if (votes == null) throw Reply.fail(404, "评论不存在或已删除");
        return Reply.ok(State.vote(votes, actor, value));
    }

    private static Reply search(State s, Request req) {
        String q = req.get("q").trim().toLowerCase();
        List<Object> posts = new ArrayList<>();
        List<Object> users = new ArrayList<>();
        List<Object> teachers = new ArrayList<>();
        if (!q.isEmpty()) {
            List<Post> found = new ArrayList<>();
            for (Post post : s.posts) if (s.canSee(post, req.user) && matches(s, post, q)) found.add(post);
            found.sort(Comparator.comparingLong((Post p) -> -p.createdAt));
            for (Post post : found.subList(0, Math.min(20, found.size()))) posts.add(s.postJson(post, req));
            for (Account account : s.accounts) {
                if (!account.banned && (account.nickname.toLowerCase().contains(q) || account.username.toLowerCase().contains(q)
                    || String.valueOf(account.publicId).equals(q))) users.add(s.userJson(account));
            }
            for (State.Teacher teacher : s.teachers) {
                if (!teacher.hidden && (teacher.name.toLowerCase().contains(q) || teacher.subject.toLowerCase().contains(q)
                    || State.SCHOOLS.getOrDefault(teacher.school, "").contains(q))) teachers.add(s.teacherJson(teacher));
            }
        }
        return Reply.ok(Json.obj("posts", posts, "users", users, "teachers", teachers));
    }

    private static Reply notifications(State s, Request req) {
        Account user = req.requireUser();
        int limit = Math.max(1, Math.min(200, req.getInt("limit", 30)));
        List<State.Notification> mine = new ArrayList<>();
        int unread = 0;
        for (State.Notification n : s.notifications) {
            if (n.userId != user.id) continue;
            mine.add(n);
            if (!n.read) unread++;
        }
        mine.sort(Comparator.comparingInt((State.Notification n) -> -n.id));
        List<Object> rows = new ArrayList<>();
        for (State.Notification n : mine.subList(0, Math.min(limit, mine.size()))) rows.add(s.notificationJson(n));
        if (req.flag("mark_read")) for (State.Notification n : mine) n.read = true;
        return Reply.ok(rows, "unread", unread, "admin_alerts", req.isManager() ? adminAlerts(s) : new ArrayList<>());
    }

    /** Pending appeals, unhandled feedback and pending teacher applications, each with a count > 0. */
    static List<Object> adminAlerts(State s) {
        int appeals = 0, feedback = 0, applications = 0;
        for (State.Appeal a : s.appeals) if ("pending".equals(a.status)) appeals++;
        for (State.Feedback f : s.feedback) if (!f.handled) feedback++;
        for (State.TeacherApplication a : s.applications) if ("pending".equals(a.status)) applications++;
        List<Object> alerts = new ArrayList<>();
        if (appeals > 0) alerts.add(Json.obj("type", "appeals", "count", appeals, "title", "待处理的封禁申诉",
            "body", appeals + " 条申诉等待复核", "link", "/admin?tab=requests"));
        if (feedback > 0) alerts.add(Json.obj("type", "feedback", "count", feedback, "title", "待处理的意见反馈",
            "body", feedback + " 条反馈等待回复", "link", "/admin?tab=reports"));
        if (applications > 0) alerts.add(Json.obj("type", "teacher_applications", "count", applications, "title", "待审核的教师资料",
            "body", applications + " 份教师资料等待审核", "link", "/admin/teachers"));
        return alerts;
    }

    private static void prunePresence(State s) {
        long now = State.now();
        s.presence.values().removeIf(seen -> now - seen > 60_000);
    }

    private static Reply heartbeat(State s, Request req) {
        if (req.user != null) {
            s.presence.put("u" + req.user.id, State.now());
            if (!req.guestId.isEmpty()) s.presence.remove("g" + req.guestId);
        } else if (!req.guestId.isEmpty()) {
            s.presence.put("g" + req.guestId, State.now());
        }
        prunePresence(s);
        int users = 0, guests = 0;
        for (String key : s.presence.keySet()) if (key.startsWith("u")) users++; else guests++;
        return Reply.ok(Json.obj("total", users + guests, "users", users, "guests", guests, "can_view_directory", req.isManager()));
    }
}
