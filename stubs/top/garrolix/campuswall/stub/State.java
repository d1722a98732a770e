// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Everything the stand-in knows, with a small seed. Handlers run while holding this object's
 * lock (StubServer synchronizes on it), so plain collections are enough.
 */
public final class State {
    public static final class Account {
        public int id, publicId, adminLevel;
        public String username, password, nickname, section = "middle", school = "shenfu";
        public String avatar = "", cover = "", bio = "", roleName = "";
        public boolean banned;
        public String banReason = "";
        /** The dress worn: "" (default), a public key or an owned exclusive key. */
        public String dress = "";
        public final Set<String> exclusiveDresses = new LinkedHashSet<>();
        public final Set<Integer> friends = new HashSet<>();
        public long createdAt;
    }

    public static final class Media {
        public final String type, url;

        public Media(String type, String url) {
            this.type = type;
            this.url = url;
        }
    }

    public static final class Post {
        public int id, authorId, views, quoteId;
        public String guestName = "", guestId = "", school = "shenfu", section = "middle", visibility = "public";
        public String content = "", quoteType = "";
        public boolean anonymous;
        public final List<Media> media = new ArrayList<>();
        /** Actor keys ("u12" / "g{guest id}") that like the post. */
        public final Set<String> likes = new LinkedHashSet<>();
        public long createdAt;
    }

    public static final class Comment {
        public int id, postId, authorId, replyToId;
        public String guestName = "", guestId = "", content = "";
        public boolean anonymous;
        public final List<Media> media = new ArrayList<>();
        /** Actor key to +1 / -1. */
        public final Map<String, Integer> votes = new HashMap<>();
        public long createdAt;
    }

    public static final class Notification {
        public int id, userId;
        public String type, title, body, link;
        public boolean read;
        public long createdAt;
    }

    public static final class Teacher {
        public int id;
        public String name, school, department, subject, title = "", bio = "", avatar = "";
        public boolean retired, hidden;
        public final List<String> photos = new ArrayList<>();
        /** Actor key to 1..5. */
        public final Map<String, Integer> ratings = new HashMap<>();
        public long createdAt;
    }

    public static final class TeacherComment {
        public int id, teacherId, authorId;
        public String guestName = "", guestId = "", content = "";
        public boolean anonymous;
        public final Map<String, Integer> votes = new HashMap<>();
        public long createdAt;
    }

    public static final class News {
        public int id;
        public String category, title, source, sourceType = "official", summary, content, cover = "";
        public boolean hidden;
        public long createdAt;
    }

    public static final class Scenery {
        public int id;
        public String title, place, description, image;
        public boolean hidden;
        public long createdAt;
    }

    public static final class Message {
        public int id, fromId, toId;
        /** "text" or "voice". */
        public String type = "text", content = "", audio = "";
        public int duration;
        public boolean read;
        public long createdAt;
    }

    public static final class Feedback {
        public int id, userId;
        public String content, contact = "";
        public boolean handled;
        public long createdAt;
    }

    public static final class Appeal {
        public int id, accountId;
        public String username, reason, status = "pending";
        public long createdAt;
    }

    public static final class TeacherApplication {
        public int id, userId;
        public String guestId = "";
        /** The form as sent: name, school, department, subject, title, bio, retired, applicant_name, contact. */
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final List<String> photos = new ArrayList<>();
        public String status = "pending";
        public long createdAt;
    }

    public static final class Upload {
        public final byte[] bytes;
        public final String contentType;

        Upload(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    public final List<Account> accounts = new ArrayList<>();
    /** Token to account id. */
    public final Map<String, Integer> tokens = new HashMap<>();
    public final List<Post> posts = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<Teacher> teachers = new ArrayList<>();
    public final List<TeacherComment> teacherComments = new ArrayList<>();
    public final List<News> news = new ArrayList<>();
    public final List<Scenery> scenery = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Feedback> feedback = new ArrayList<>();
    public final List<Appeal> appeals = new ArrayList<>();
    public final List<TeacherApplication> applications = new ArrayList<>();
    /** "12.png" to its bytes, served at /uploads/12.png. */
    public final Map<String, Upload> uploads = new HashMap<>();
    /** Presence key ("u12" / "g{guest id}") to the time of its last heartbeat. */
    public final Map<String, Long> presence = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public static final Map<String, String> SECTIONS = labels("primary", "小学部", "middle", "初中部", "high", "高中部");
    public static final Map<String, String> DEPARTMENTS = labels("primary", "小学部", "middle", "初中部", "high", "高中部",
        "kindergarten", "幼儿学园", "international", "国际高中部");
    public static final Map<String, String> SCHOOLS = labels("northeast_yucai", "东北育才学校", "bilingual", "东北育才双语学校",
        "foreign_language", "东北育才外国语学校", "beihong_art", "东北育才悲鸿美术学校", "dongguan_primary", "东北育才东关模范小学",
        "dingxianghu_primary", "东北育才丁香湖小学", "hunnan_tech", "东北育才浑南科技城学校", "yuhong_high", "东北育才于洪高级中学",
        "shenfu", "沈抚育才实验学校", "kindergarten", "东北育才幼儿园", "yingcai_primary", "东北英才小学");
    public static final Map<String, String> NEWS_CATEGORIES = labels("school", "要闻", "primary", "小学", "middle", "初中",
        "high", "高中", "international", "国际", "notice", "通知", "party", "党建", "other", "其他");
    /** Dresses anyone may wear: key, label, description. */
    public static final List<Map<String, Object>> PUBLIC_DRESSES = List.of(
        Json.obj("key", "mist", "label", "晨雾", "description", "清透的蓝灰色晨雾。"),
        Json.obj("key", "ocean", "label", "海盐", "description", "海风一样清爽的浅蓝。"),
        Json.obj("key", "sakura", "label", "樱花", "description", "粉色花瓣落满校园。"),
        Json.obj("key", "aurora", "label", "极光", "description", "夜空里流动的绿紫光带。"),
        Json.obj("key", "sunset", "label", "落日", "description", "放学路上的橘色晚霞。"),
        Json.obj("key", "mint", "label", "薄荷", "description", "清凉的薄荷绿。"));
    /** Dresses only accounts in Account.exclusiveDresses may wear. */
    public static final List<Map<String, Object>> EXCLUSIVE_DRESSES = List.of(
        Json.obj("key", "admin", "label", "管理员典藏", "description", "管理员账号专属的粉色星光。"),
        Json.obj("key", "sacred", "label", "圣辉", "description", "金色圣辉，专属定制。"),
        Json.obj("key", "bunny", "label", "雪兔", "description", "雪地里的小兔子，专属定制。"),
        Json.obj("key", "cat", "label", "黑猫", "description", "安静的黑猫，专属定制。"));

    private static Map<String, String> labels(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    State() {
        seed();
    }

    // ---- ids, time, files ----

    /** 1, 2, 3, ... per kind ("post", "comment", "notification", "upload", ...). */
    public int nextId(String kind) {
        return counters.merge(kind, 1, Integer::sum);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** "2026-12-16T12:00:00Z". */
    public static String iso(long millis) {
        return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** Keeps the bytes and returns their path, e.g. "/uploads/3.png". */
    public String saveUpload(byte[] bytes, String contentType, String ext) {
        String name = nextId("upload") + "." + ext;
        uploads.put(name, new Upload(bytes, contentType));
        return "/uploads/" + name;
    }

    /** Keeps an uploaded file part; the extension comes from its name, else its content type. */
    public String saveUpload(Request.FilePart part) {
        String ext = "";
        int dot = part.filename.lastIndexOf('.');
        if (dot >= 0 && dot < part.filename.length() - 1) ext = part.filename.substring(dot + 1).toLowerCase().replaceAll("[^a-z0-9]", "");
        String type = part.contentType;
        if (ext.isEmpty()) {
            int slash = type.indexOf('/');
            ext = slash >= 0 ? type.substring(slash + 1).replace("jpeg", "jpg").replaceAll("[^a-z0-9]", "") : "bin";
            if (ext.isEmpty() || "octetstream".equals(ext)) ext = "bin";
        }
        if (type.isEmpty() || type.startsWith("application/octet-stream")) {
            String guessed = URLConnection.guessContentTypeFromName("x." + ext);
            if (guessed != null) type = guessed;
            else if (ext.matches("mp4|mov|webm|3gp|mkv|m4v")) type = "video/" + ext;
        }
        return saveUpload(part.bytes, type, ext);
    }

    /** An uploaded part as media: "video" for video types and extensions, "image" otherwise. */
    public Media saveMedia(Request.FilePart part) {
        String url = saveUpload(part);
        Upload upload = uploads.get(url.substring("/uploads/".length()));
        boolean video = upload.contentType.startsWith("video/") || url.matches(".*\\.(mp4|mov|webm|3gp|mkv|m4v)$");
        return new Media(video ? "video" : "image", url);
    }

    /** A solid-colour PNG (rgb like 0x4C9A6A). */
    public static byte[] png(int rgb, int width, int height) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + width * 3];
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = (byte) (rgb >> 16);
                    row[2 + x * 3] = (byte) (rgb >> 8);
                    row[3 + x * 3] = (byte) rgb;
                }
                for (int y = 0; y < height; y++) deflate.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteBuffer header = ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(out, "IHDR", header.array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A mono 8 kHz 16-bit WAV of a soft 440 Hz tone. */
    public static byte[] wav(int seconds) {
        int samples = 8000 * seconds;
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        buffer.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        buffer.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) buffer.putShort((short) (Math.sin(2 * Math.PI * 440 * i / 8000.0) * 3000));
        return buffer.array();
    }

    // ---- look-ups ----

    public Account account(int id) {
        for (Account account : accounts) if (account.id == id) return account;
        return null;
    }

    public Account accountByPublicId(int publicId) {
        for (Account account : accounts) if (account.publicId == publicId) return account;
        return null;
    }

    public Account accountByUsername(String username) {
        for (Account account : accounts) if (account.username.equalsIgnoreCase(username)) return account;
        return null;
    }

    /** The account of a token, or null (also for a banned account). */
    public Account accountForToken(String token) {
        Integer id = token == null || token.isEmpty() ? null : tokens.get(token);
        Account account = id == null ? null : account(id);
        return account == null || account.banned ? null : account;
    }

    public String newToken(Account account) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.id);
        return token;
    }

    public Post post(int id) {
        for (Post post : posts) if (post.id == id) return post;
        return null;
    }

    public Comment comment(int id) {
        for (Comment comment : comments) if (comment.id == id) return comment;
        return null;
    }

    public Teacher teacher(int id) {
        for (Teacher teacher : teachers) if (teacher.id == id) return teacher;
        return null;
    }

    public TeacherComment teacherComment(int id) {
        for (TeacherComment comment : teacherComments) if (comment.id == id) return comment;
        return null;
    }

    public News newsItem(int id) {
        for (News item : news) if (item.id == id) return item;
        return null;
    }

    public Scenery sceneryPhoto(int id) {
        for (Scenery photo : scenery) if (photo.id == id) return photo;
        return null;
    }

    /** Public to all; friends to the author and the author's friends; private to the author. */
    public boolean canSee(Post post, Account viewer) {
        if ("public".equals(post.visibility)) return true;
        if (viewer == null) return false;
        if (viewer.id == post.authorId) return true;
        Account author = account(post.authorId);
        return "friends".equals(post.visibility) && author != null && author.friends.contains(viewer.id);
    }

    /** The account that wrote it, or the guest with the same guest id. */
    public static boolean owns(Request req, int authorId, String guestId) {
        if (req.user != null) return authorId != 0 && req.user.id == authorId;
        return authorId == 0 && !guestId.isEmpty() && guestId.equals(req.guestId);
    }

    public int commentCount(Post post) {
        int count = 0;
        for (Comment comment : comments) if (comment.postId == post.id) count++;
        return count;
    }

    /** The name shown for a writer: 匿名同学 when anonymous, the guest name (or 游客) for guests. */
    public String displayName(int authorId, boolean anonymous, String guestName) {
        if (anonymous) return "匿名同学";
        Account author = account(authorId);
        if (author != null) return author.nickname;
        return guestName == null || guestName.trim().isEmpty() ? "游客" : guestName.trim();
    }

    // ---- actions shared by routes and the seed ----

    /** A new account with the next id and public id 10000 + id. */
    public Account addAccount(String username, String password, String nickname, String section, int adminLevel) {
        Account a = new Account();
        a.id = nextId("account");
        a.publicId = 10000 + a.id;
        a.username = username;
        a.password = password;
        a.nickname = nickname;
        a.section = section;
        a.adminLevel = adminLevel;
        a.createdAt = now();
        accounts.add(a);
        return a;
    }

    public Notification notify(int userId, String type, String title, String body, String link) {
        Notification notification = new Notification();
        notification.id = nextId("notification");
        notification.userId = userId;
        notification.type = type;
        notification.title = title;
        notification.body = body;
        notification.link = link;
        notification.createdAt = now();
        notifications.add(notification);
        return notification;
    }

    /** Toggles the actor's like; a new like tells the author. Returns whether it is liked now. */
    public boolean toggleLike(Post post, String actorKey, Account actor) {
        if (post.likes.remove(actorKey)) return false;
        post.likes.add(actorKey);
        if (post.authorId != 0 && (actor == null || actor.id != post.authorId)) {
            notify(post.authorId, "like", "收到新的点赞", (actor == null ? "一位游客" : actor.nickname) + " 赞了你的动态："
                + snippet(post.content), "/post/" + post.id);
        }
        return true;
    }

    /** Adds a comment and tells the post's author and the author of the comment replied to. */
    public Comment addComment(Post post, Account author, String guestName, String guestId, boolean anonymous, String content,
                              List<Media> media, int replyToId, long createdAt) {
        Comment comment = new Comment();
        comment.id = nextId("comment");
        comment.postId = post.id;
        comment.authorId = author == null ? 0 : author.id;
        comment.guestName = guestName == null ? "" : guestName;
        comment.guestId = guestId == null ? "" : guestId;
        comment.anonymous = anonymous;
        comment.content = content;
        comment.media.addAll(media);
        comment.replyToId = replyToId;
        comment.createdAt = createdAt;
        comments.add(comment);
        String name = displayName(comment.authorId, anonymous, comment.guestName);
        if (post.authorId != 0 && post.authorId != comment.authorId) {
            notify(post.authorId, "reply", "收到新的评论", name + " 评论了你的动态：" + snippet(content), "/post/" + post.id);
        }
        Comment parent = comment(replyToId);
        if (parent != null && parent.authorId != 0 && parent.authorId != comment.authorId && parent.authorId != post.authorId) {
            notify(parent.authorId, "reply", "有人回复了你的评论", name + " 回复了你：" + snippet(content), "/post/" + post.id);
        }
        return comment;
    }

    /** Sets or (same value again) clears the actor's vote; returns {upvotes, downvotes, my_vote}. */
    public static Map<String, Object> vote(Map<String, Integer> votes, String actorKey, int value) {
        if (Integer.valueOf(value).equals(votes.get(actorKey))) votes.remove(actorKey);
        else votes.put(actorKey, value);
        return voteCounts(votes, actorKey);
    }

    public static Map<String, Object> voteCounts(Map<String, Integer> votes, String actorKey) {
        int up = 0, down = 0;
        for (int v : votes.values()) if (v > 0) up++; else if (v < 0) down++;
        Integer mine = actorKey == null ? null : votes.get(actorKey);
        return Json.obj("upvotes", up, "downvotes", down, "my_vote", mine == null ? 0 : mine);
    }

    public static String snippet(String text) {
        String flat = text == null ? "" : text.replace('\n', ' ').trim();
        if (flat.isEmpty()) return "图片 / 视频";
        return flat.length() > 30 ? flat.substring(0, 30) + "…" : flat;
    }

    // ---- JSON shapes ----

    /** An account as the app reads it (login, /me, search, online list); never the password. */
    public Map<String, Object> userJson(Account a) {
        return Json.obj("id", a.id, "public_id", a.publicId, "username", a.username, "nickname", a.nickname,
            "section", a.section, "section_label", SECTIONS.getOrDefault(a.section, "初中部"),
            "school", a.school, "school_label", SCHOOLS.getOrDefault(a.school, ""),
            "avatar", a.avatar, "cover", a.cover, "bio", a.bio, "admin_level", a.adminLevel, "is_admin", a.adminLevel >= 80,
            "role_name", a.roleName, "banned", a.banned, "dress_style", a.dress, "special_dress", !a.dress.isEmpty(),
            "created_at", iso(a.createdAt));
    }

    /** author, author_id, author_public_id (-1 hidden), avatar, author_admin_level, author_role_name, author_special_dress(_style). */
    private void putAuthor(Map<String, Object> json, int authorId, boolean anonymous, String guestName) {
        Account author = anonymous ? null : account(authorId);
        json.put("author", displayName(authorId, anonymous, guestName));
        json.put("author_id", author == null ? 0 : author.id);
        json.put("author_public_id", author == null ? -1 : author.publicId);
        json.put("avatar", author == null ? "" : author.avatar);
        json.put("author_admin_level", author == null ? 0 : author.adminLevel);
        json.put("author_role_name", author == null ? "" : author.roleName);
        json.put("author_special_dress", author != null && !author.dress.isEmpty());
        json.put("author_special_dress_style", author == null ? "" : author.dress);
        json.put("is_guest", authorId == 0);
    }

    private static List<Object> mediaJson(List<Media> media) {
        List<Object> list = new ArrayList<>();
        for (Media item : media) list.add(Json.obj("type", item.type, "url", item.url));
        return list;
    }

    public Map<String, Object> postJson(Post p, Request req) {
        Map<String, Object> json = Json.obj("id", p.id);
        putAuthor(json, p.authorId, p.anonymous, p.guestName);
        json.putAll(Json.obj("school", p.school, "school_label", SCHOOLS.getOrDefault(p.school, "校园"),
            "section", p.section, "section_label", SECTIONS.getOrDefault(p.section, "校园"), "visibility", p.visibility,
            "anonymous", p.anonymous, "content", p.content, "media", mediaJson(p.media), "like_count", p.likes.size(),
            "liked", req.actorKey() != null && p.likes.contains(req.actorKey()), "view_count", p.views,
            "comment_count", commentCount(p), "created_at", iso(p.createdAt),
            "can_delete", owns(req, p.authorId, p.guestId) || req.isManager(), "can_manage", req.isManager(),
            "quote_target_type", p.quoteType, "quote_target_id", p.quoteId,
            "quoted_target", p.quoteType.isEmpty() ? null : quoteJson(p.quoteType, p.quoteId)));
        return json;
    }

    /** One comment with its replies nested under "replies". */
    public Map<String, Object> commentJson(Comment c, Request req) {
        Map<String, Object> json = Json.obj("id", c.id, "post_id", c.postId);
        putAuthor(json, c.authorId, c.anonymous, c.guestName);
        Comment parent = comment(c.replyToId);
        json.putAll(Json.obj("anonymous", c.anonymous, "content", c.content, "media", mediaJson(c.media),
            "reply_to_id", c.replyToId,
            "reply_to_label", parent == null ? null : displayName(parent.authorId, parent.anonymous, parent.guestName),
            "created_at", iso(c.createdAt), "can_delete", owns(req, c.authorId, c.guestId) || req.isManager(),
            "can_manage", req.isManager()));
        json.putAll(voteCounts(c.votes, req.actorKey()));
        List<Object> replies = new ArrayList<>();
        for (Comment reply : comments) if (reply.replyToId == c.id) replies.add(commentJson(reply, req));
        json.put("replies", replies);
        return json;
    }

    /** The post's top-level comments (oldest first), each with its replies. */
    public List<Object> commentTree(Post p, Request req) {
        List<Comment> top = new ArrayList<>();
        for (Comment c : comments) if (c.postId == p.id && comment(c.replyToId) == null) top.add(c);
        top.sort(Comparator.comparingLong((Comment c) -> c.createdAt).thenComparingInt(c -> c.id));
        List<Object> list = new ArrayList<>();
        for (Comment c : top) list.add(commentJson(c, req));
        return list;
    }

    /**
     * The card for a quoted thing: type (post, post_comment, teacher, teacher_comment; "comment" is
     * read as post_comment), id, kind_label, author, title, context, content, section_label,
     * post_id, teacher_id. Null when it is gone.
     */
    public Map<String, Object> quoteJson(String type, int id) {
        String kind = "comment".equals(type) ? "post_comment" : type;
        if ("post".equals(kind)) {
            Post p = post(id);
            if (p == null || !"public".equals(p.visibility)) return null;
            return Json.obj("type", kind, "id", p.id, "kind_label", "动态", "author", displayName(p.authorId, p.anonymous, p.guestName),
                "title", snippet(p.content), "context", SCHOOLS.getOrDefault(p.school, ""), "content", p.content,
                "section_label", SECTIONS.getOrDefault(p.section, "校园"), "post_id", p.id, "teacher_id", 0);
        }
        if ("post_comment".equals(kind)) {
            Comment c = comment(id);
            Post p = c == null ? null : post(c.postId);
            if (p == null || !"public".equals(p.visibility)) return null;
            return Json.obj("type", kind, "id", c.id, "kind_label", "评论", "author", displayName(c.authorId, c.anonymous, c.guestName),
                "title", snippet(c.content), "context", "评论于动态：" + snippet(p.content), "content", c.content,
                "section_label", SECTIONS.getOrDefault(p.section, "校园"), "post_id", p.id, "teacher_id", 0);
        }
        if ("teacher".equals(kind)) {
            Teacher t = teacher(id);
            if (t == null || t.hidden) return null;
            return Json.obj("type", kind, "id", t.id, "kind_label", "教师", "author", t.name + " 老师", "title", t.name + " 老师",
                "context", DEPARTMENTS.getOrDefault(t.department, "教师") + " · " + t.subject, "content", t.bio,
                "section_label", DEPARTMENTS.getOrDefault(t.department, "教师"), "post_id", 0, "teacher_id", t.id);
        }
        if ("teacher_comment".equals(kind)) {
            TeacherComment c = teacherComment(id);
            Teacher t = c == null ? null : teacher(c.teacherId);
            if (t == null || t.hidden) return null;
            return Json.obj("type", kind, "id", c.id, "kind_label", "教师评价", "author", displayName(c.authorId, c.anonymous, c.guestName),
                "title", snippet(c.content), "context", "评价 " + t.name + " 老师", "content", c.content,
                "section_label", DEPARTMENTS.getOrDefault(t.department, "教师"), "post_id", 0, "teacher_id", t.id);
        }
        return null;
    }

    /** Average of the ratings to one decimal, 0 when none. */
    public static double rating(Teacher t) {
        if (t.ratings.isEmpty()) return 0;
        double sum = 0;
        for (int r : t.ratings.values()) sum += r;
        return Math.round(sum / t.ratings.size() * 10) / 10.0;
    }

    public Map<String, Object> teacherJson(Teacher t) {
        int commentCount = 0;
        for (TeacherComment c : teacherComments) if (c.teacherId == t.id) commentCount++;
        return Json.obj("id", t.id, "name", t.name, "school", t.school, "school_label", SCHOOLS.getOrDefault(t.school, ""),
            "department", t.department, "department_label", DEPARTMENTS.getOrDefault(t.department, "教师"),
            "subject", t.subject, "title", t.title, "bio", t.bio, "retired", t.retired, "avatar", t.avatar,
            "photos", new ArrayList<Object>(t.photos), "rating", rating(t), "rating_count", t.ratings.size(),
            "comment_count", commentCount, "hidden", t.hidden, "created_at", iso(t.createdAt));
    }

    public Map<String, Object> teacherCommentJson(TeacherComment c, Request req) {
        Map<String, Object> json = Json.obj("id", c.id, "teacher_id", c.teacherId);
        putAuthor(json, c.authorId, c.anonymous, c.guestName);
        json.putAll(Json.obj("anonymous", c.anonymous, "content", c.content, "created_at", iso(c.createdAt),
            "can_delete", owns(req, c.authorId, c.guestId) || req.isManager(), "can_manage", req.isManager()));
        json.putAll(voteCounts(c.votes, req.actorKey()));
        return json;
    }

    public Map<String, Object> newsJson(News n) {
        return Json.obj("id", n.id, "category", n.category, "category_label", NEWS_CATEGORIES.getOrDefault(n.category, "其他"),
            "title", n.title, "source", n.source, "source_type", n.sourceType, "summary", n.summary, "content", n.content,
            "cover", n.cover, "hidden", n.hidden, "published_at", iso(n.createdAt), "created_at", iso(n.createdAt));
    }

    public Map<String, Object> sceneryJson(Scenery s) {
        return Json.obj("id", s.id, "title", s.title, "place", s.place, "description", s.description, "image", s.image,
            "url", s.image, "hidden", s.hidden, "created_at", iso(s.createdAt));
    }

    public Map<String, Object> messageJson(Message m) {
        return Json.obj("id", m.id, "from_id", m.fromId, "to_id", m.toId, "type", m.type, "content", m.content,
            "audio", m.audio, "duration", m.duration, "is_read", m.read, "created_at", iso(m.createdAt));
    }

    public Map<String, Object> notificationJson(Notification n) {
        return Json.obj("id", n.id, "type", n.type, "title", n.title, "body", n.body, "link", n.link,
            "is_read", n.read, "created_at", iso(n.createdAt));
    }

    public Map<String, Object> applicationJson(TeacherApplication a) {
        Map<String, Object> json = Json.obj("id", a.id, "user_id", a.userId);
        json.putAll(a.fields);
        json.putAll(Json.obj("photos", new ArrayList<Object>(a.photos), "status", a.status, "created_at", iso(a.createdAt)));
        return json;
    }

    // ---- seed ----

    private Post seedPost(Account author, String school, String section, String content, int views, long minutesAgo) {
        Post p = new Post();
        p.id = nextId("post");
        p.authorId = author == null ? 0 : author.id;
        p.school = school;
        p.section = section;
        p.content = content;
        p.views = views;
        p.createdAt = now() - minutesAgo * 60_000;
        posts.add(p);
        return p;
    }

    private Teacher seedTeacher(String name, String school, String department, String subject, String title, String bio) {
        Teacher t = new Teacher();
        t.id = nextId("teacher");
        t.name = name;
        t.school = school;
        t.department = department;
        t.subject = subject;
        t.title = title;
        t.bio = bio;
        t.createdAt = now() - 20L * 24 * 3600_000;
        teachers.add(t);
        return t;
    }

    private TeacherComment seedTeacherComment(Teacher t, Account author, boolean anonymous, String content, long minutesAgo) {
        TeacherComment c = new TeacherComment();
        c.id = nextId("teacher_comment");
        c.teacherId = t.id;
        c.authorId = author.id;
        c.anonymous = anonymous;
        c.content = content;
        c.createdAt = now() - minutesAgo * 60_000;
        teacherComments.add(c);
        return c;
    }

    private void seedNews(String category, String title, String source, String sourceType, String summary, String content,
                          int coverColor, long hoursAgo) {
        News n = new News();
        n.id = nextId("news");
        n.category = category;
        n.title = title;
        n.source = source;
        n.sourceType = sourceType;
        n.summary = summary;
        n.content = content;
        if (coverColor != 0) n.cover = saveUpload(png(coverColor, 480, 300), "image/png", "png");
        n.createdAt = now() - hoursAgo * 3600_000;
        news.add(n);
    }

    private void seedScenery(String title, String place, String description, int color) {
        Scenery s = new Scenery();
        s.id = nextId("scenery");
        s.title = title;
        s.place = place;
        s.description = description;
        s.image = saveUpload(png(color, 640, 420), "image/png", "png");
        s.createdAt = now() - (4 - s.id) * 24L * 3600_000;
        scenery.add(s);
    }

    Message addMessage(Account from, Account to, String type, String content, int duration, boolean read, long minutesAgo) {
        Message m = new Message();
        m.id = nextId("message");
        m.fromId = from.id;
        m.toId = to.id;
        m.type = type;
        m.content = content;
        m.duration = duration;
        if ("voice".equals(type)) m.audio = saveUpload(wav(duration), "audio/wav", "wav");
        m.read = read;
        m.createdAt = now() - minutesAgo * 60_000;
        messages.add(m);
        return m;
    }

    private void seed() {
        Account admin = addAccount("admin", "admin123", "校园墙管理员", "high", 80);
        admin.bio = "有问题请私信或在反馈里留言。";
        admin.exclusiveDresses.add("admin");
        admin.dress = "admin";
        Account student = addAccount("student", "student123", "林小雨", "middle", 0);
        student.bio = "初二（3）班，喜欢画画。";
        Account banned = addAccount("banned", "banned123", "违规账号", "middle", 0);
        banned.banned = true;
        banned.banReason = "多次发布广告";
        Account classmate = addAccount("classmate", "classmate123", "周一鸣", "high", 0);
        classmate.school = "northeast_yucai";
        for (Account a : accounts) a.createdAt = now() - 30L * 24 * 3600_000;
        student.friends.add(classmate.id);
        classmate.friends.add(student.id);

        Post canteen = seedPost(student, "shenfu", "middle", "今天食堂的糖醋里脊太好吃了！有没有同学知道周几还有？", 56, 180);
        canteen.media.add(new Media("image", saveUpload(png(0xE8A05A, 640, 480), "image/png", "png")));
        Post night = seedPost(classmate, "northeast_yucai", "high", "高三晚自习的灯光，是我见过最安静的星空。", 120, 1440);
        Post cup = seedPost(student, "shenfu", "middle", "有没有人捡到一个蓝色的水杯？在操场看台附近丢的。", 14, 30);
        cup.anonymous = true;
        Post drill = seedPost(admin, "shenfu", "high", "【公告】本周五下午进行消防演练，请同学们听从老师安排有序撤离。", 300, 2880);
        Post sports = seedPost(null, "bilingual", "primary", "小学部的运动会加油！", 9, 300);
        sports.guestName = "路过的学长";
        sports.guestId = "seed-guest";
        Post library = seedPost(student, "shenfu", "middle", "周末一起去图书馆吗？只给好友看。", 3, 60);
        library.visibility = "friends";
        Post quote = seedPost(classmate, "northeast_yucai", "high", "收到，提前把路线记好。", 21, 20);
        quote.quoteType = "post";
        quote.quoteId = drill.id;

        toggleLike(canteen, "u" + admin.id, admin);
        toggleLike(canteen, "u" + classmate.id, classmate);
        toggleLike(night, "u" + student.id, student);
        toggleLike(drill, "u" + student.id, student);
        toggleLike(drill, "u" + classmate.id, classmate);
        Comment when = addComment(canteen, classmate, "", "", false, "周三和周五都有！", List.of(), 0, now() - 170 * 60_000);
        when.votes.put("u" + student.id, 1);
        when.votes.put("u" + admin.id, 1);
        addComment(canteen, student, "", "", false, "谢谢！周三见～", List.of(), when.id, now() - 160 * 60_000);
        addComment(canteen, null, "", "seed-guest", true, "看着就饿了", List.of(), 0, now() - 100 * 60_000);
        Comment ok = addComment(drill, student, "", "", false, "收到", List.of(), 0, now() - 2000 * 60_000);
        ok.votes.put("u" + admin.id, 1);
        ok.votes.put("u" + classmate.id, -1);
        addComment(night, admin, "", "", false, "加油，高三的同学们！", List.of(), 0, now() - 1000 * 60_000);
        for (Notification n : notifications) if (n.userId == admin.id) n.read = true;
        Notification welcome = notify(student.id, "system", "欢迎来到校园墙", "发帖、点赞和评论都会在这里提醒你。", "/me");
        welcome.read = true;
        welcome.createdAt = now() - 7L * 24 * 3600_000;

        Teacher wang = seedTeacher("王芳", "shenfu", "middle", "语文", "高级教师", "从教二十年，喜欢带学生读整本书。");
        wang.avatar = saveUpload(png(0x5B8DB8, 240, 240), "image/png", "png");
        wang.photos.add(saveUpload(png(0x8DB3D6, 480, 360), "image/png", "png"));
        wang.ratings.put("u" + student.id, 5);
        wang.ratings.put("u" + classmate.id, 4);
        Teacher li = seedTeacher("李明", "northeast_yucai", "high", "数学", "一级教师", "板书工整，讲题思路清晰。");
        li.ratings.put("u" + student.id, 4);
        Teacher zhang = seedTeacher("张桂兰", "yingcai_primary", "primary", "音乐", "高级教师", "带过十届合唱团，已退休。");
        zhang.retired = true;
        TeacherComment lively = seedTeacherComment(wang, student, false, "讲课很生动，作文课最喜欢。", 600);
        lively.votes.put("u" + classmate.id, 1);
        seedTeacherComment(wang, classmate, true, "作业稍微有点多。", 300);
        seedTeacherComment(li, classmate, false, "逻辑清晰，压轴题讲得透。", 900);

        seedNews("school", "学校举行新学期开学典礼", "学校官网", "official", "全体师生在操场参加开学典礼，校长寄语新学期。",
            "九月一日上午，学校在操场举行新学期开学典礼。校长寄语同学们：珍惜时光，脚踏实地。", 0x3E8E6A, 48);
        seedNews("notice", "关于本周五消防演练的通知", "学校官网", "official", "周五下午第二节课后进行全校消防演练。",
            "请各班主任提前组织学生熟悉疏散路线，演练期间服从指挥。", 0, 30);
        seedNews("high", "高中部举办数学建模讲座", "育才高中部公众号", "wechat", "邀请高校教授讲解数学建模入门。",
            "讲座围绕生活中的数学问题展开，同学们踊跃提问。", 0x4A6FA5, 72);
        seedNews("international", "国际部学生参加模拟联合国大会", "育才国际部公众号", "wechat", "国际部代表团获最佳代表奖。",
            "本次大会共有十二所学校参加，我校代表团表现出色。", 0xB0624E, 120);
        seedNews("party", "党支部开展主题学习活动", "学校官网", "official", "党支部组织教师开展主题学习。",
            "活动中教师们分享了学习体会。", 0, 200);
        seedNews("primary", "小学部秋季运动会圆满落幕", "育才小学部公众号", "wechat", "三天的比赛中同学们奋勇争先。",
            "运动会设有跳绳、接力等项目，家长们也来加油助威。", 0xD9A441, 10);

        seedScenery("银杏大道", "北门", "秋天的银杏叶铺满了整条路。", 0xE3B23C);
        seedScenery("图书馆的黄昏", "图书馆", "夕阳从落地窗照进来。", 0xC8745A);
        seedScenery("操场晨光", "操场", "早读前的操场，雾气还没散。", 0x7FB7A4);

        addMessage(classmate, student, "text", "周末一起去图书馆吗？", 0, true, 90);
        addMessage(student, classmate, "voice", "", 3, true, 80);
        addMessage(classmate, student, "text", "好呀，九点门口见", 0, false, 70);
        addMessage(admin, student, "text", "欢迎来到校园墙，有问题随时私信我。", 0, false, 600);

        Feedback idea = new Feedback();
        idea.id = nextId("feedback");
        idea.userId = student.id;
        idea.content = "希望夜间模式能再暗一点。";
        idea.contact = "班级群找林小雨";
        idea.createdAt = now() - 400 * 60_000;
        feedback.add(idea);

        Appeal appeal = new Appeal();
        appeal.id = nextId("appeal");
        appeal.accountId = banned.id;
        appeal.username = banned.username;
        appeal.reason = "我没有发广告，是账号被盗了，请复核。";
        appeal.createdAt = now() - 200 * 60_000;
        appeals.add(appeal);

        TeacherApplication application = new TeacherApplication();
        application.id = nextId("application");
        application.userId = student.id;
        application.fields.putAll(Map.of("name", "陈静", "school", "shenfu", "department", "high", "subject", "英语",
            "title", "一级教师", "bio", "口语课很有趣。", "retired", "0", "applicant_name", "林小雨", "contact", ""));
        application.createdAt = now() - 120 * 60_000;
        applications.add(application);
    }
}
