/*
 * Animation helpers built on each view's property animator. pageIn fades the activity content up
 * into place, and reveal does the same for list items with a delay staggered by index.
 * installPressFeedback walks a view tree and attaches a press-shrink touch listener to clickable
 * views that are not EditText. Each view gets the listener at most once, guarded by a view tag.
 * polishScrolling walks a tree, hides scrollbars on scroll views and turns over-scroll on. The
 * touch listener never consumes events, so normal click handling still runs.
 */
package top.garrolix.campuswall;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

/** 轻量但克制的页面与交互动效。 */
public final class Motion {
    /**
     * The decelerating curve is shared by the entry and press-down animations. The overshoot curve
     * makes scale pass 1 and settle back, for restore and select.
     */
    private static final DecelerateInterpolator DECELERATE = new DecelerateInterpolator(1.8f);
    private static final OvershootInterpolator SPRING = new OvershootInterpolator(2.2f);

    private Motion() {}

    /** 页面淡入并从下方轻微上移进入。 */
    public static void pageIn(Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        // Returns silently when the content frame can't be found, leaving the page as it is.
        if (root == null) return;
        root.setAlpha(0f);
        root.setTranslationY(UiKit.dp(activity, 12));
        root.animate().alpha(1f).translationY(0f).setDuration(300).setInterpolator(DECELERATE).start();
    }

    public static void reveal(View view, int index) {
        if (view == null) return;
        // Any running animation is cancelled before the start values are set, so an earlier reveal
        // can't keep moving the view toward its own targets.
        view.animate().cancel();
        view.setAlpha(0f);
        view.setTranslationY(UiKit.dp(view.getContext(), 14));
        view.setScaleX(0.985f);
        view.setScaleY(0.985f);
        // The start delay grows 34 ms per index and stops at index 9. Index 0 starts at once,
        // index 3 waits 102 ms, and index 9 or above waits 306 ms.
        view.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
            .setStartDelay(Math.min(index, 9) * 34L).setDuration(340).setInterpolator(DECELERATE).start();
    }

    public static void installPressFeedback(View root) {
        if (root == null) return;
        // Only views that are clickable when this runs get feedback. Children are still visited
        // when the parent is not clickable, but views added or made clickable later need another
        // call.
        if (root.isClickable() && !(root instanceof EditText) && !Boolean.TRUE.equals(root.getTag(R.id.motion_press_installed))) installPress(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) installPressFeedback(group.getChildAt(i));
        }
    }

    public static void polishScrolling(View root) {
        if (root == null) return;
        if (root instanceof ScrollView) {
            ScrollView scroll = (ScrollView) root;
            scroll.setVerticalScrollBarEnabled(false);
            // With clipToPadding off, content scrolls through the padding area instead of being
            // cut at its edge.
            scroll.setClipToPadding(false);
            scroll.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else if (root instanceof HorizontalScrollView) {
            HorizontalScrollView scroll = (HorizontalScrollView) root;
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.setClipToPadding(false);
            scroll.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Recursion continues into scroll views too, so nested scroll views are also handled.
            for (int i = 0; i < group.getChildCount(); i++) polishScrolling(group.getChildAt(i));
        }
    }

    /** 按下轻微缩小，抬起或滑走后弹回。 */
    public static void installPress(View view) {
        if (view == null || Boolean.TRUE.equals(view.getTag(R.id.motion_press_installed))) return;
        // The tag is set before the listener, so a repeat call returns early. Setting a touch
        // listener replaces any touch listener the view already had.
        view.setTag(R.id.motion_press_installed, Boolean.TRUE);
        view.setOnTouchListener(new View.OnTouchListener() {
            // The down position and the moved flag belong to this one view's listener, and they
            // are reset on each ACTION_DOWN.
            private float downX;
            private float downY;
            private boolean moved;

            @Override
            public boolean onTouch(View target, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        moved = false;
                        target.animate().cancel();
                        // Press-down shrinks the view to 96.5% and dims it to 0.92 alpha over 90
                        // ms.
                        target.animate().scaleX(0.965f).scaleY(0.965f).alpha(0.92f)
                            .setDuration(90).setInterpolator(DECELERATE).start();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The 10 is in raw pixels, not dp. Once the finger drifts past it on
                        // either axis, the view springs back once while the touch continues.
                        if (!moved && (Math.abs(event.getX() - downX) > 10 || Math.abs(event.getY() - downY) > 10)) {
                            moved = true;
                            restore(target);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // After a drift has already restored the view, lifting the finger calls
                        // restore again, which simply restarts the spring from the current values.
                        restore(target);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own press and click
                // handling still receives it.
                return false;
            }
        });
    }

    /**
     * Snaps the view to 94% and springs it back to full size over 260 ms, overshooting past 1
     * before it settles.
     */
    public static void select(View view) {
        if (view == null) return;
        view.animate().cancel();
        view.setScaleX(0.94f);
        view.setScaleY(0.94f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(SPRING).start();
    }

    private static void restore(View view) {
        // Cancelling first stops a press-down animation still running, so it doesn't fight the
        // return to 1.
        view.animate().cancel();
        view.animate().scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(220).setInterpolator(SPRING).start();
    }
}
