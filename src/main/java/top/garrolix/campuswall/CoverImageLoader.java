package top.garrolix.campuswall;

import android.view.View;
import android.widget.ImageView;

/** A cover image: an empty or "null" URL hides the view, any other shows and loads it. */
public final class CoverImageLoader {
    private CoverImageLoader() {}

    public static void load(String url, ImageView view) {
        if (url == null || url.isEmpty() || "null".equals(url)) {
            view.setTag(null);
            view.setImageDrawable(null);
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        ImageLoader.load(url, view, 1200, 700);
    }
}
