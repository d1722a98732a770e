/*
 * Shows an image the user can pinch-zoom, drag and double-tap by driving a matrix on an ImageView
 * in MATRIX scale type. fitCenter computes the fit-to-view scale, stores it as baseScale and
 * resets the matrix, and every later gesture scales or translates that same matrix, with
 * currentScale tracking its total scale. Zoom stays between baseScale and five times baseScale,
 * and clampTranslation runs after each zoom or pan so the image covers the view on an axis where
 * it is larger and stays centred where it is smaller.
 */
package top.garrolix.campuswall;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView {

    private final Matrix imageMatrix = new Matrix();
    private float baseScale = 1f;
    /**
     * Mirrors the matrix scale because clampTranslation needs the displayed image size.
     */
    private float currentScale = 1f;
    /**
     * False until fitCenter has run for the current drawable; applyScale ignores gestures until
     * then.
     */
    private boolean ready;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // Factors compound per event, e.g. 2.0 times 1.05 asks for 2.1, which applyScale
                // then clamps.
                float next = currentScale * detector.getScaleFactor();
                applyScale(next, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector go on to report scroll and double-tap for
            // the gesture.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning works only when zoomed past fit; the 2% margin treats a scale within
                // rounding of fit as unzoomed. Distances are previous minus current position,
                // hence the negation.
                if (currentScale > baseScale * 1.02f) {
                    imageMatrix.postTranslate(-distanceX, -distanceY);
                    clampTranslation();
                    setImageMatrix(imageMatrix);
                }
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // Toggles: past 1.3 times fit it returns to fit, otherwise it zooms to 2.6 times
                // fit around the tap point.
                if (currentScale > baseScale * 1.3f) fitCenter();
                else applyScale(baseScale * 2.6f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
        super.setImageDrawable(drawable);
        ready = false;
        // Fitting is posted because the view may not be laid out yet; fitCenter returns early at
        // zero size, and onSizeChanged refits once a size arrives.
        post(this::fitCenter);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change discards the current zoom and pan.
        if (getDrawable() != null) fitCenter();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Every touch is consumed so both detectors see the whole gesture.
        return true;
    }

    private void fitCenter() {
        android.graphics.drawable.Drawable drawable = getDrawable();
        if (drawable == null || getWidth() <= 0 || getHeight() <= 0) return;
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) return;
        // For a 1000x800 view and a 2000x1000 image the scale is min(0.5, 0.8) = 0.5, giving a
        // 1000x500 image shifted down by 150 to centre it.
        float scale = Math.min(getWidth() / width, getHeight() / height);
        imageMatrix.reset();
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - width * scale) / 2f, (getHeight() - height * scale) / 2f);
        baseScale = scale;
        currentScale = scale;
        ready = true;
        setImageMatrix(imageMatrix);
    }

    private void applyScale(float next, float focusX, float focusY) {
        if (!ready || baseScale <= 0) return;
        float min = baseScale;
        float max = baseScale * 5f;
        next = Math.max(min, Math.min(max, next));
        // postScale about the focus point keeps that point still; e.g. base 0.5, current 2.4 and a
        // request of 2.88 clamp to 2.5, so the factor is 2.5 / 2.4.
        float factor = next / currentScale;
        imageMatrix.postScale(factor, factor, focusX, focusY);
        currentScale = next;
        clampTranslation();
        setImageMatrix(imageMatrix);
    }

    private void clampTranslation() {
        android.graphics.drawable.Drawable drawable = getDrawable();
        if (drawable == null) return;
        float drawableWidth = drawable.getIntrinsicWidth() * currentScale;
        float drawableHeight = drawable.getIntrinsicHeight() * currentScale;
        float[] values = new float[9];
        imageMatrix.getValues(values);
        float tx = values[Matrix.MTRANS_X];
        float ty = values[Matrix.MTRANS_Y];

        // Larger than the view: keep edges covering the view; smaller: keep centered.
        float minX = drawableWidth > getWidth() ? getWidth() - drawableWidth : (getWidth() - drawableWidth) / 2f;
        float maxX = drawableWidth > getWidth() ? 0f : minX;
        float minY = drawableHeight > getHeight() ? getHeight() - drawableHeight : (getHeight() - drawableHeight) / 2f;
        float maxY = drawableHeight > getHeight() ? 0f : minY;
        // E.g. a 1500 px wide image in a 1000 px view allows x from -500 to 0, so x = 50 moves by
        // -50; a 600 px image is pinned at x = 200.
        float correctedX = Math.max(minX, Math.min(maxX, tx));
        float correctedY = Math.max(minY, Math.min(maxY, ty));
        imageMatrix.postTranslate(correctedX - tx, correctedY - ty);
    }
}
