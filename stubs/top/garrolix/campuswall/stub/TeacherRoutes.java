// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/** Teachers: list, detail, ratings and teacher comments. */
final class TeacherRoutes {
    private TeacherRoutes() {}

    static void register(StubServer server) {
        State s = server.state;
        // ?school= a key of State.SCHOOLS; "all" or none lists every school.
        server.route("GET", "/api/v1/teachers", req -> {
            String school = req.get("school", "all");
            List<Object> list = new ArrayList<>();
            for (State.Teacher t : s.teachers) {
                if (!t.hidden && ("all".equals(school) || school.equals(t.school))) list.add(s.teacherJson(t));
            }
            return Reply.ok(list);
        });
        // The teacher with "comments", newest first, each with the asker's vote.
        server.route("GET", "/api/v1/teachers/{id}", req -> {
            State.Teacher t = visible(s, req);
            Map<String, Object> json = s.teacherJson(t);
            List<Object> comments = new ArrayList<>();
            for (State.TeacherComment c : comments(s, t)) comments.add(s.teacherCommentJson(c, req));
            json.put("comments", comments);
            return Reply.ok(json);
        });
        // The teacher card picture, drawn from the teacher's data.
        server.route("GET", "/teachers/{id}/share-image", req ->
            Reply.bytes(card(s, visible(s, req), req.flag("include_reviews")), "image/png"));
    }

    private static State.Teacher visible(State s, Request req) {
        State.Teacher t = s.teacher(req.getInt("id", 0));
        if (t == null || t.hidden) throw Reply.fail(404, "教师不存在");
        return t;
    }

    private static List<State.TeacherComment> comments(State s, State.Teacher t) {
        List<State.TeacherComment> list = new ArrayList<>();
        for (State.TeacherComment c : s.teacherComments) if (c.teacherId == t.id) list.add(c);
        list.sort(Comparator.comparingLong((State.TeacherComment c) -> c.createdAt).reversed());
        return list;
    }

    /**
     * The card: name, retired mark, school, department, subject, title and bio; with reviews also
     * the rating and up to three comments. Drawn on a tall canvas, then cut to what was drawn.
     */
    private static byte[] card(State s, State.Teacher t, boolean reviews) throws java.io.IOException {
        int width = 720, pad = 48;
        BufferedImage canvas = new BufferedImage(width, 2400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(237, 247, 241), width, 2400, new Color(250, 247, 235)));
        g.fillRect(0, 0, width, 2400);
        g.setColor(new Color(31, 122, 90));
        g.fillRect(0, 0, width, 12);

        g.fillOval(pad, 60, 112, 112);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 52));
        String initial = t.name.isEmpty() ? "师" : t.name.substring(0, 1);
        g.drawString(initial, pad + 56 - g.getFontMetrics().stringWidth(initial) / 2, 134);
        g.setColor(new Color(23, 53, 43));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
        g.drawString(t.name + " 老师" + (t.retired ? "（退休）" : ""), pad + 140, 110);
        g.setColor(new Color(112, 132, 122));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
        g.drawString(State.SCHOOLS.getOrDefault(t.school, ""), pad + 140, 150);
        String meta = State.DEPARTMENTS.getOrDefault(t.department, "教师") + " · " + t.subject + (t.title.isEmpty() ? "" : " · " + t.title);
        int y = wrap(g, meta, pad, 220, width - 2 * pad, 1);
        g.setColor(new Color(62, 84, 73));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        y = wrap(g, t.bio.trim().isEmpty() ? "查看教师完整资料、评分和课堂留言。" : t.bio.trim(), pad, y + 46, width - 2 * pad, 6);

        if (reviews) {
            g.setColor(new Color(210, 143, 48));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
            y += 50;
            g.drawString(String.format(Locale.CHINA, "★ %.1f 分 · %d 人评分", State.rating(t), t.ratings.size()), pad, y);
            List<State.TeacherComment> comments = comments(s, t);
            for (int i = 0; i < comments.size() && i < 3; i++) {
                State.TeacherComment c = comments.get(i);
                g.setColor(Color.WHITE);
                int top = y + 24;
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
                int bottom = wrapHeight(g, c.content, width - 2 * pad - 40, 2) + 96;
                g.fillRoundRect(pad, top, width - 2 * pad, bottom, 26, 26);
                g.setColor(new Color(31, 122, 90));
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
                g.drawString(s.displayName(c.authorId, c.anonymous, c.guestName), pad + 20, top + 38);
                g.setColor(new Color(23, 53, 43));
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
                wrap(g, c.content, pad + 20, top + 74, width - 2 * pad - 40, 2);
                y = top + bottom;
            }
        }
        g.setColor(new Color(112, 132, 122));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
        y += 60;
        g.drawString("校园墙 · 教师名片 /teachers/" + t.id, pad, y);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(canvas.getSubimage(0, 0, width, Math.min(2400, y + 40)), "png", out);
        return out.toByteArray();
    }

    /** Draws the text broken to the width, at most maxLines lines (the last ends in …); returns the last baseline. */
    private static int wrap(Graphics2D g, String text, int x, int y, int width, int maxLines) {
        List<String> lines = lines(g.getFontMetrics(), text, width, maxLines);
        int step = g.getFontMetrics().getHeight();
        for (int i = 0; i < lines.size(); i++) g.drawString(lines.get(i), x, y + i * step);
        return y + (lines.size() - 1) * step;
    }

    private static int wrapHeight(Graphics2D g, String text, int width, int maxLines) {
        return (lines(g.getFontMetrics(), text, width, maxLines).size() - 1) * g.getFontMetrics().getHeight();
    }

    private static List<String> lines(FontMetrics metrics, String text, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (char c : text.replace('\n', ' ').toCharArray()) {
            if (metrics.stringWidth(line.toString() + c) > width) {
                if (lines.size() == maxLines - 1) {
                    line.setLength(Math.max(0, line.length() - 1));
                    lines.add(line + "…");
                    return lines;
                }
                lines.add(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        lines.add(line.toString());
        return lines;
    }
}
