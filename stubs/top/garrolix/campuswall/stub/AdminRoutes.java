// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Admin centre: GET /api/v1/admin/{mode} lists a mode's items (id, title, meta, body, actions) and
 * POST /api/v1/admin/{mode}/{id}/{action} applies one of the actions the item offers. Modes:
 * requests (ban appeals), reports (feedback), teachers (teacher applications), users (accounts),
 * scenery and news.
 */
final class AdminRoutes {
    private AdminRoutes() {}

    /** One listed item: its JSON, and its offered actions by key, each with the change it makes and its message. */
    private static final class Item {
        final int id;
        final Map<String, Object> json;
        final Map<String, Runnable> apply = new LinkedHashMap<>();
        final Map<String, String> done = new LinkedHashMap<>();
        final List<Object> actions = new ArrayList<>();

        Item(int id, String title, String meta, String body) {
            this.id = id;
            json = Json.obj("id", id, "title", title, "meta", meta, "body", body, "actions", actions);
        }

        Item action(String key, String label, String message, Runnable change) {
            actions.add(Json.obj("action", key, "label", label));
            apply.put(key, change);
            done.put(key, message);
            return this;
        }
    }

    static void register(StubServer server) {
        State s = server.state;
        server.route("GET", "/api/v1/admin/{mode}", req -> {
            req.requireManager();
            List<Object> data = new ArrayList<>();
            for (Item item : items(s, req.get("mode"), req.user)) data.add(item.json);
            return Reply.ok(data);
        });
        server.route("POST", "/api/v1/admin/{mode}/{id}/{action}", req -> {
            req.requireManager();
            int id = req.getInt("id", 0);
            String action = req.get("action");
            for (Item item : items(s, req.get("mode"), req.user)) {
                if (item.id != id) continue;
                if (!item.apply.containsKey(action)) throw Reply.fail(400, "该项目不能执行这个操作");
                item.apply.get(action).run();
                return Reply.ok(Json.obj("id", id, "action", action), "message", item.done.get(action));
            }
            throw Reply.fail(404, "项目不存在");
        });
    }

    private static List<Item> items(State s, String mode, State.Account manager) {
        List<Item> items = new ArrayList<>();
        if ("requests".equals(mode)) {
            for (State.Appeal appeal : s.appeals) {
                Item item = new Item(appeal.id, "账号 " + appeal.username + " 的封禁申诉", statusLabel(appeal.status), appeal.reason);
                if ("pending".equals(appeal.status)) {
                    item.action("accept", "通过并解封", "申诉已通过，账号已解封", () -> {
                        appeal.status = "accepted";
                        State.Account account = s.account(appeal.accountId);
                        if (account != null) {
                            account.banned = false;
                            account.banReason = "";
                        }
                    }).action("reject", "驳回", "申诉已驳回", () -> appeal.status = "rejected");
                }
                items.add(0, item);
            }
        } else if ("reports".equals(mode)) {
            for (State.Feedback feedback : s.feedback) {
                State.Account author = s.account(feedback.userId);
                String meta = (author == null ? "游客" : author.nickname) + (feedback.contact.isEmpty() ? "" : " · " + feedback.contact)
                    + " · " + (feedback.handled ? "已处理" : "待处理");
                Item item = new Item(feedback.id, "意见反馈 #" + feedback.id, meta, feedback.content);
                if (!feedback.handled) item.action("handle", "标记已处理", "反馈已标记为已处理", () -> feedback.handled = true);
                items.add(0, item);
            }
        } else if ("teachers".equals(mode)) {
            for (State.TeacherApplication application : s.applications) {
                Map<String, String> f = application.fields;
                String meta = State.SCHOOLS.getOrDefault(f.get("school"), "") + " · " + State.DEPARTMENTS.getOrDefault(f.get("department"), "教师")
                    + " · " + f.getOrDefault("subject", "") + " · " + statusLabel(application.status);
                String body = f.getOrDefault("bio", "") + "\n申请人：" + f.getOrDefault("applicant_name", "")
                    + (f.getOrDefault("contact", "").isEmpty() ? "" : "（" + f.get("contact") + "）");
                Item item = new Item(application.id, f.getOrDefault("name", "") + " 老师", meta, body.trim());
                if ("pending".equals(application.status)) {
                    item.action("approve", "通过收录", "已收录到教师列表", () -> {
                        application.status = "approved";
                        State.Teacher teacher = new State.Teacher();
                        teacher.id = s.nextId("teacher");
                        teacher.name = f.getOrDefault("name", "");
                        teacher.school = f.getOrDefault("school", "shenfu");
                        teacher.department = f.getOrDefault("department", "middle");
                        teacher.subject = f.getOrDefault("subject", "");
                        teacher.title = f.getOrDefault("title", "");
                        teacher.bio = f.getOrDefault("bio", "");
                        teacher.retired = "1".equals(f.get("retired"));
                        teacher.photos.addAll(application.photos);
                        if (!application.photos.isEmpty()) teacher.avatar = application.photos.get(0);
                        teacher.createdAt = State.now();
                        s.teachers.add(teacher);
                    }).action("reject", "驳回", "申请已驳回", () -> application.status = "rejected");
                }
                items.add(0, item);
            }
        } else if ("users".equals(mode)) {
            for (State.Account account : s.accounts) {
                String meta = "@" + account.username + " · ID " + account.publicId + (account.adminLevel > 0 ? " · 管理员" : "")
                    + (account.banned ? " · 已封禁" : "");
                Item item = new Item(account.id, account.nickname, meta, account.banned ? account.banReason : account.bio);
                if (account.id != manager.id) {
                    if (account.banned) {
                        item.action("unban", "解除封禁", "已解除封禁", () -> {
                            account.banned = false;
                            account.banReason = "";
                        });
                    } else {
                        item.action("ban", "封禁", "账号已封禁", () -> {
                            account.banned = true;
                            account.banReason = "管理员封禁";
                        });
                    }
                }
                items.add(item);
            }
        } else if ("scenery".equals(mode)) {
            for (State.Scenery photo : s.scenery) {
                Item item = new Item(photo.id, photo.title, photo.place + " · " + (photo.hidden ? "已隐藏" : "展示中"), photo.description);
                if (photo.hidden) item.action("show", "恢复展示", "已恢复展示", () -> photo.hidden = false);
                else item.action("hide", "隐藏", "已隐藏", () -> photo.hidden = true);
                items.add(item);
            }
        } else if ("news".equals(mode)) {
            for (State.News news : s.news) {
                String meta = State.NEWS_CATEGORIES.getOrDefault(news.category, "其他") + " · " + news.source + " · " + (news.hidden ? "已隐藏" : "展示中");
                Item item = new Item(news.id, news.title, meta, news.summary);
                if (news.hidden) item.action("show", "恢复展示", "已恢复展示", () -> news.hidden = false);
                else item.action("hide", "隐藏", "已隐藏", () -> news.hidden = true);
                items.add(item);
            }
        } else {
            throw Reply.fail(404, "没有这个管理分类");
        }
        return items;
    }

    private static String statusLabel(String status) {
        if ("accepted".equals(status) || "approved".equals(status)) return "已通过";
        if ("rejected".equals(status)) return "已驳回";
        return "待处理";
    }
}
