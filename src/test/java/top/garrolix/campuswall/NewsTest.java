/*
 * One test walks the news screen through category tabs, a reply that arrives after the tab has
 * changed, and an offline start that must draw the cached list with its note.
 */
package top.garrolix.campuswall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NewsTest extends ScreenTest {
    @Test
    public void newsListsByCategoryAndFallsBackToItsCache() {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        waitUntil("the news", () -> shows(news, "学校举行新学期开学典礼") && shows(news, "国际部学生参加模拟联合国大会"));
        tap(news.getWindow().getDecorView(), "国际");
        waitUntil("one category", () -> shows(news, "模拟联合国") && !shows(news, "开学典礼"));
        // A late reply for 国际 is not drawn over 全部, picked offline meanwhile.
        synchronized (server.state) {
            tap(news.getWindow().getDecorView(), "国际");
            waitUntil("the category's request at the server", () -> working(NewsActivity.class, "load", true));
            System.setProperty("campuswall.api", "http://127.0.0.1:1");
            tap(news.getWindow().getDecorView(), "全部");
            waitUntil("the cached news", () -> shows(news, "网络较慢，当前显示缓存内容"));
            System.setProperty("campuswall.api", server.baseUrl());
        }
        waitUntil("the late reply", () -> !working(NewsActivity.class, "load", false));
        // Idling runs whatever the late reply posted; the 全部 list must still be on screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(news, "开学典礼"));
        System.setProperty("campuswall.api", "http://127.0.0.1:1");
        NewsActivity offline = Robolectric.buildActivity(NewsActivity.class).setup().get();
        waitUntil("the cache note", () -> shows(offline, "网络较慢，当前显示缓存内容"));
        assertTrue(shows(offline, "学校举行新学期开学典礼") && shows(offline, "小学部秋季运动会圆满落幕"));
    }
}
