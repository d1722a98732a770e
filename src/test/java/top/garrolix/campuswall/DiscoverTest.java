/*
 * These tests drive the discover-area screens through Robolectric against the base class's server:
 * the news list and detail, the scenery gallery and photo detail, and the feedback form. Each test
 * builds an activity, waits for text that only arrives from the server, then checks the next
 * started intent, a dialog, or what the server recorded. Failure paths are set up first, either by
 * changing server state or by routing an endpoint to an error reply. The private helpers at the
 * end walk the view tree: views collects every view of one type in depth-first order, and tapImage
 * clicks the first clickable image in that order.
 */
package top.garrolix.campuswall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import top.garrolix.campuswall.stub.Reply;
import top.garrolix.campuswall.stub.State;

public class DiscoverTest extends StandInTest {
    @Test
    public void newsCardOpensDetail() {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // The list loads asynchronously, so the click must wait until the headline is drawn;
        // clicking earlier would find no matching view.
        waitUntil("the news list", () -> shows(news, "学校举行新学期开学典礼"));
        click(news, "学校举行新学期开学典礼");
        // getNextStartedActivity removes the recorded intent from Robolectric's queue, so each
        // started screen can be checked only once.
        Intent next = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail is built from the exact intent the list produced, so it reads whatever extras
        // the list put in.
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, next).setup().get();
        waitUntil("the full text", () -> shows(detail, "珍惜时光，脚踏实地"));
        assertTrue(shows(detail, "要闻") && shows(detail, "官网"));
        // tapImage throws if no image has a click listener, so this also checks that the detail
        // page wires its picture to a dialog.
        tapImage(detail);
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void newsDetailShowsCachedCopyWhenServerFails() {
        Intent intent = new Intent(context(), NewsDetailActivity.class).putExtra("news_id", 2);
        NewsDetailActivity first = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        waitUntil("the full text", () -> shows(first, "疏散路线"));
        // After the first screen has drawn the body, the item is hidden on the server; the second
        // screen must then show the cache note together with the same text, which only the first
        // load could have supplied.
        server.state.newsItem(2).hidden = true;
        NewsDetailActivity again = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        waitUntil("the cache note", () -> shows(again, "当前显示缓存内容"));
        assertTrue(shows(again, "疏散路线"));
    }

    @Test
    public void newsDetailWithoutIdCloses() {
        // An id of 0 counts as missing: the screen finishes during setup, so isFinishing is
        // already true when setup returns.
        Intent intent = new Intent(context(), NewsDetailActivity.class).putExtra("news_id", 0);
        assertTrue(Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void discoverTabOpensNewsSceneryAndFeedback() {
        DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        // Each click records one started intent, and each assertion pops it right away, so every
        // entry is checked against its own target.
        click(discover, "学校讯息");
        assertEquals(NewsActivity.class.getName(), shadowOf(discover).getNextStartedActivity().getComponent().getClassName());
        click(discover, "校园风景");
        assertEquals(SceneryActivity.class.getName(), shadowOf(discover).getNextStartedActivity().getComponent().getClassName());
        click(discover, "意见反馈");
        assertEquals(FeedbackActivity.class.getName(), shadowOf(discover).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sceneryGalleryOpensPhotoDetail() {
        SceneryActivity gallery = Robolectric.buildActivity(SceneryActivity.class).setup().get();
        waitUntil("the photos", () -> shows(gallery, "操场晨光"));
        click(gallery, "操场晨光");
        Intent next = shadowOf(gallery).getNextStartedActivity();
        // The gallery passes the photo's id as photo_id; the default of 0 would mean the extra was
        // never set.
        assertEquals(3, next.getIntExtra("photo_id", 0));
        SceneryDetailActivity detail = Robolectric.buildActivity(SceneryDetailActivity.class, next).setup().get();
        waitUntil("the description", () -> shows(detail, "雾气还没散"));
        assertTrue(shows(detail, "拍摄于 操场"));
        tapImage(detail);
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void feedbackFormSendsAndCloses() throws Exception {
        // Logging in as the student makes the sent feedback carry that account's id, which is
        // checked as 2 below.
        login("student", "student123");
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Counting first lets the test find the new entry at index before, whatever feedback the
        // server already holds.
        int before = server.state.feedback.size();
        // An empty body must only raise a prompt toast and send nothing.
        click(form, "提交反馈");
        assertEquals("请先写下反馈内容", ShadowToast.getTextOfLatestToast());
        // In depth-first tree order the first field is the content and the second the contact.
        List<EditText> fields = views(form, EditText.class);
        fields.get(0).setText("图书馆开放时间能公布一下吗");
        fields.get(1).setText("QQ 12345");
        click(form, "提交反馈");
        // The form finishes only after the server accepts, so waiting on isFinishing also waits
        // for the request.
        waitUntil("the form to close", form::isFinishing);
        assertEquals(before + 1, server.state.feedback.size());
        State.Feedback sent = server.state.feedback.get(before);
        assertEquals("图书馆开放时间能公布一下吗", sent.content);
        assertEquals("QQ 12345", sent.contact);
        assertEquals(2, sent.userId);
    }

    @Test
    public void feedbackFailureKeepsText() {
        // The 503 reply carries a message, and the screen's failure toast must quote it after its
        // fixed prefix.
        server.route("POST", "/api/v1/feedback", req -> Reply.error(503, "维护中"));
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        views(form, EditText.class).get(0).setText("夜间模式太亮");
        click(form, "提交反馈");
        waitUntil("the failure toast", () -> "提交失败：维护中".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        assertEquals("夜间模式太亮", views(form, EditText.class).get(0).getText().toString());
    }

    /** Taps the first image that reacts to taps. */
    private static void tapImage(Activity activity) {
        for (ImageView image : views(activity, ImageView.class)) {
            if (image.hasOnClickListeners()) {
                image.performClick();
                return;
            }
        }
        // Reaching here means no image in the whole tree has a click listener.
        throw new AssertionError("no tappable image");
    }

    private static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Starting at the decor view covers the whole activity window, not just the content
        // layout.
        collectViews(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collectViews(View view, Class<T> type, List<T> found) {
        // Each node is tested before its children, so results come in pre-order: a parent before
        // its descendants, and siblings left to right.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectViews(((ViewGroup) view).getChildAt(i), type, found);
        }
    }
}
