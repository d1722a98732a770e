/*
 * Robolectric tests of ComposeActivity. They cover a logged-in post with section, visibility,
 * anonymity and ten picked files, a guest post started from a quoted comment, and the colours of
 * the page's labels in night mode. Each post waits for the compose screen to finish, then reads
 * the newest post from the server state to check what was stored. The first test also pauses and
 * resumes the feed and checks where the new post is drawn.
 */
package top.garrolix.campuswall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import top.garrolix.campuswall.stub.State;

public class ComposeTest extends ScreenTest {
    /**
     * The last entry in the server's post list is taken as the newest. It is read under the
     * state's lock.
     */
    private State.Post newest() {
        synchronized (server.state) { return server.state.posts.get(server.state.posts.size() - 1); }
    }

    @Test
    public void composePublishesWithMediaAndTheFeedRefreshes() throws Exception {
        login("student", "student123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity feed = main.get();
        waitUntil("the feed", () -> shows(feed, " 赞"));
        tap(feed.getWindow().getDecorView(), "＋");
        ComposeActivity compose = follow(feed, ComposeActivity.class);
        View page = compose.getWindow().getDecorView();
        Spinner section = first(page, Spinner.class);
        // The second spinner is found two children after the section spinner in the same form.
        ViewGroup form = (ViewGroup) section.getParent();
        // Index 2 is the section that the later assertion expects to be stored as high.
        section.setSelection(2);
        ((Spinner) form.getChildAt(form.indexOfChild(section) + 2)).setSelection(1);
        input(page, "想说点什么…").setText("社团招新啦");
        ((CheckBox) texts(page, "匿名发布").get(0)).setChecked(true);
        tap(page, "＋ 添加照片 / 视频");
        Uri[] files = new Uri[10];
        // Ten files against a limit of nine: the screen keeps nine, shows a toast and reports 已选择
        // 9 个附件.
        for (int i = 0; i < files.length; i++) files[i] = pngFile("photo" + i + ".png");
        // Answers the picker intent that the tap started, passing back the ten URIs.
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_OK, picked(files));
        assertTrue(ShadowToast.showedToast("一次最多选择 9 个附件") && shows(compose, "已选择 9 个附件"));
        tap(page, "发布到校园墙");
        waitUntil("published", compose::isFinishing);
        // Checked after finishing: the status line still holds the last progress text.
        assertTrue(shows(compose, "上传完成，正在发布…"));
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        State.Post post = newest();
        assertEquals("high", post.section);
        assertEquals("friends", post.visibility);
        assertTrue(post.anonymous);
        assertEquals(9, post.media.size());
        // The feed is paused and resumed, then polled until it shows the new post and the 热帖榜
        // block.
        main.pause().resume();
        waitUntil("the new post on top", () -> shows(feed, "社团招新啦") && shows(feed, "热帖榜"));
        View card = cardOf(feed.getWindow().getDecorView(), "社团招新啦");
        // The new post is the second child of its parent, at index 1.
        assertEquals(1, ((ViewGroup) card.getParent()).indexOfChild(card));
        // With nine media attached, the card's count label reads ＋8 张.
        assertTrue(!texts(card, "仅好友").isEmpty() && !texts(card, "匿名同学").isEmpty() && !texts(card, "＋8 张").isEmpty());
    }

    @Test
    public void guestComposesUnderANameAndRemovesTheQuote() {
        // No login here, so the detail screen and the post it leads to are opened as a guest.
        Intent intent = new Intent(context(), PostDetailActivity.class).putExtra("post_id", 1);
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        waitUntil("the comments", () -> shows(detail, "周三和周五都有！"));
        // Taps 引用 inside that comment's own card, which opens compose with the quote attached.
        tap(cardOf(detail.getWindow().getDecorView(), "周三和周五都有！"), "引用");
        ComposeActivity compose = follow(detail, ComposeActivity.class);
        View page = compose.getWindow().getDecorView();
        waitUntil("the quote preview", () -> shows(compose, "引用评论 · 周一鸣"));
        assertTrue(shows(compose, "评论于动态：今天食堂的糖醋里脊") && shows(compose, "公开 · 游客发布仅支持公开"));
        tap(page, "移除引用");
        // Removing the quote hides the preview instead of deleting it, so the label is still found
        // but not shown.
        assertFalse(texts(page, "引用评论 · 周一鸣").get(0).isShown());
        input(page, "游客昵称（选填，留空则匿名）").setText("食堂常客");
        input(page, "想说点什么…").setText("周三见");
        tap(page, "发布到校园墙");
        waitUntil("published", compose::isFinishing);
        State.Post post = newest();
        assertEquals("周三见", post.content);
        assertEquals("食堂常客", post.guestName);
        assertFalse(post.anonymous);
        // The stored quote type is empty because the quote was removed before posting.
        assertEquals("", post.quoteType);
    }

    @Test
    @Config(qualifiers = "night")
    public void composePageReadsAtNight() {
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
        View page = compose.getWindow().getDecorView();
        for (String label : new String[] {"发布校园动态", "发布到", "谁可以看", "匿名发布"})
            assertEquals(label, ThemeManager.ink(compose), texts(page, label).get(0).getCurrentTextColor());
    }
}
