/*
 * These tests cover the post detail screen opened from the feed: likes on the card and in the
 * detail, the image viewer, the video player, the share sheet, deletes by long press, nested
 * replies with anonymity, attachments and the AI mention, guest comments under a nickname, and an
 * invalid id. open clicks the text on its card and follows the started detail; confirm presses the
 * positive button of a delete question and idles the main looper so the delete goes through. Posts
 * that need media are built directly in server state under its lock.
 */
package top.garrolix.campuswall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import top.garrolix.campuswall.stub.State;

public class PostDetailTest extends ScreenTest {
    /** Opens the post whose card shows the part, from the feed. */
    private static PostDetailActivity open(MainActivity feed, String part) {
        click(cardOf(feed.getWindow().getDecorView(), part), part);
        PostDetailActivity detail = follow(feed, PostDetailActivity.class);
        // Waiting for the comment count label and the post text means callers get a loaded screen.
        waitUntil("the post", () -> shows(detail, "评论 ") && shows(detail, part));
        return detail;
    }

    /** Says yes to the delete question with the message. */
    private static void confirm(String message) {
        ((AlertDialog) dialogWith(message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void likeFromTheCardAndInDetailShowsThePostsOwnState() throws Exception {
        login("student", "student123");
        MainActivity feed = feed();
        View sports = cardOf(feed.getWindow().getDecorView(), "运动会加油");
        click(sports, "♡ 0 赞");
        waitUntil("the card's like", () -> !texts(sports, "♥ 1 赞").isEmpty());
        // The card's like turns 0 into 1, and the server stores it as "u2" for the student.
        assertTrue(server.state.post(5).likes.contains("u2"));
        // The student liked this post before: it opens liked, with its count and the hint.
        PostDetailActivity detail = open(feed, "高三晚自习");
        assertTrue(shows(detail, "♥ 已赞 1") && shows(detail, "你和同学都觉得不错"));
        click(detail, "♥ 已赞 1");
        waitUntil("the like removed", () -> shows(detail, "♡ 点赞 0") && shows(detail, "喜欢就点个赞"));
        // Unliking in the detail clears post 2's likes on the server.
        assertTrue(server.state.post(2).likes.isEmpty());
    }

    @Test
    public void detailShowsMediaSharesAndDeletesOnLongPress() throws Exception {
        State.Post post = new State.Post();
        synchronized (server.state) {
            post.id = server.state.nextId("post");
            post.authorId = 2;
            post.content = "操场上的新照片和视频";
            post.media.add(new State.Media("image", server.state.saveUpload(State.png(0x6699CC, 80, 60), "image/png", "png")));
            // The video is 64 zero bytes; only its URL is checked, not playback.
            post.media.add(new State.Media("video", server.state.saveUpload(new byte[64], "video/mp4", "mp4")));
            post.createdAt = State.now();
            server.state.posts.add(post);
        }
        login("student", "student123");
        PostDetailActivity detail = open(feed(), "操场上的新照片和视频");
        View root = detail.getWindow().getDecorView();
        first(root, ImageView.class).performClick();
        dialog("双指缩放 · 双击放大 · 拖动查看");
        PlayerView video = first(root, PlayerView.class);
        // The player's item is the server base URL joined with the stored media path.
        assertEquals(server.baseUrl() + post.media.get(1).url,
            video.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        tap(root, "分享");
        assertTrue(texts(dialog("分享动态"), "操场上的新照片和视频").size() > 0);
        cardOf(root, "操场上的新照片和视频").performLongClick();
        // Item 0 of the long-press menu leads to the delete question.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        confirm("确定删除这条帖子吗？");
        waitUntil("the screen closed", detail::isFinishing);
        // After the delete the server no longer has the post.
        assertNull(server.state.post(post.id));
        assertTrue(ShadowToast.showedToast("已删除"));
    }

    @Test
    public void commentsNestReplyCancelAndSendWithMediaAndAi() throws Exception {
        login("student", "student123");
        PostDetailActivity detail = open(feed(), "糖醋里脊");
        View root = detail.getWindow().getDecorView();
        assertTrue(shows(detail, "回复 @周一鸣：谢谢！周三见～"));
        View when = cardOf(root, "周三和周五都有！");
        tap(when, "回复");
        View cancel = texts(root, "取消回复").get(0);
        // Replying to a comment shows the cancel control and changes the hint to name the person;
        // cancelling restores the plain hint.
        assertTrue(cancel.isShown() && input(root, "回复 周一鸣…") != null);
        cancel.performClick();
        assertFalse(cancel.isShown());
        assertNotNull(input(root, "说点什么…"));
        tap(when, "回复");
        EditText box = input(root, "回复 周一鸣…");
        box.setText("好的");
        // The cursor sits after the two typed characters, where the AI button inserts its mention
        // with a space on each side.
        box.setSelection(2);
        tap(root, "＠AI");
        assertEquals("好的 @ai ", box.getText().toString());
        ((CheckBox) texts(root, "匿名评论").get(0)).setChecked(true);
        tap(root, "＋ 照片/视频");
        // The picker's intent gets a picked PNG back as if chosen by the user.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK, picked(pngFile("comment.png")));
        assertTrue(shows(detail, "已选择 1 个附件"));
        tap(root, "发表评论");
        // The comment count goes from 3 to 4.
        waitUntil("the reply", () -> shows(detail, "回复 @周一鸣：好的 @ai") && shows(detail, "评论 4"));
        View reply = cardOf(root, "回复 @周一鸣：好的 @ai");
        // An anonymous comment shows the anonymous name, and its picture is attached.
        assertFalse(texts(reply, "匿名同学").isEmpty());
        assertNotNull(first(reply, ImageView.class));
    }

    @Test
    public void guestCommentsByNameVotesAndDeletesOwn() {
        PostDetailActivity detail = open(feed(), "高三晚自习");
        View root = detail.getWindow().getDecorView();
        View cheer = cardOf(root, "加油，高三的同学们！");
        click(cheer, "支持 0");
        // A guest's vote lifts the count from 0 to 1.
        waitUntil("the vote", () -> !texts(cheer, "支持 1").isEmpty());
        input(root, "说点什么…").setText("路过留个言");
        input(root, "游客昵称（选填，留空则匿名）").setText("隔壁班");
        tap(root, "发表评论");
        // The guest's comment raises the count from 1 to 2.
        waitUntil("the comment", () -> shows(detail, "评论 2"));
        View mine = cardOf(root, "路过留个言");
        assertFalse(texts(mine, "隔壁班").isEmpty());
        // A guest may delete their own comment by long press.
        mine.performLongClick();
        confirm("确定删除这条评论吗？");
        waitUntil("the comment deleted", () -> !shows(detail, "路过留个言") && shows(detail, "评论 1"));
    }

    @Test
    public void shareSheetSendsToAppsQuotesAndCopiesTheLink() throws Exception {
        MainActivity feed = feed();
        View card = cardOf(feed.getWindow().getDecorView(), "水杯");
        click(card, "转发");
        click(dialog("分享动态"), "发送到微信");
        Intent chooser = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose text ends with the post's link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://campuswall.example/posts/3"));
        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // Registering an activity that takes plain-text sends makes that share target available,
        // so the option starts it directly.
        shadowOf(feed.getPackageManager()).addActivityIfNotPresent(qq);
        shadowOf(feed.getPackageManager()).addIntentFilterForActivity(qq, filter);
        click(card, "转发");
        click(dialog("分享动态"), "发送到 QQ");
        assertEquals("com.tencent.mobileqq", shadowOf(feed).getNextStartedActivity().getPackage());
        click(card, "转发");
        click(dialog("分享动态"), "复制链接");
        ClipboardManager clipboard = feed.getSystemService(ClipboardManager.class);
        assertEquals("https://campuswall.example/posts/3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(card, "转发");
        click(dialog("分享动态"), "引用转发");
        // A quote repost opens the composer with a preview of the quoted post's author.
        ComposeActivity compose = follow(feed, ComposeActivity.class);
        waitUntil("the quote preview", () -> shows(compose, "引用动态 · 匿名同学"));
        input(compose.getWindow().getDecorView(), "想说点什么…").setText("帮你问问");
        tap(compose.getWindow().getDecorView(), "发布到校园墙");
        waitUntil("published", compose::isFinishing);
        // The repost is the last post in the server list, quoting post 3 by type and id.
        State.Post repost = server.state.posts.get(server.state.posts.size() - 1);
        assertEquals("post", repost.quoteType);
        assertEquals(3, repost.quoteId);
    }

    @Test
    public void detailWithoutPositiveIdCloses() {
        Intent intent = new Intent(context(), PostDetailActivity.class).putExtra("post_id", 0);
        // An id of 0 is not positive, so the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get().isFinishing());
    }
}
