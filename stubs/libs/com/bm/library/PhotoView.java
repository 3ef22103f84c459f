// Stands in for com.bm.library.PhotoView: an ImageView that, once enable() is called, shows its image
// fitted to the view and lets the user pinch-zoom (1x to 4x) and drag it; a tap clicks the view.
package com.bm.library;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private boolean enabled;
    /** The user's zoom and drag, applied on top of the fitted image. */
    private final Matrix zoom = new Matrix();
    private ScaleGestureDetector scaler;
    private GestureDetector gestures;

    public PhotoView(Context context) { super(context); }

    public PhotoView(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Turns on zooming and dragging. */
    public void enable() {
        enabled = true;
        setScaleType(ScaleType.MATRIX);
        scaler = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                float[] v = new float[9];
                zoom.getValues(v);
                float s = v[Matrix.MSCALE_X];
                float f = Math.max(1f, Math.min(MAX_SCALE, s * d.getScaleFactor())) / s;
                zoom.postScale(f, f, d.getFocusX(), d.getFocusY());
                apply();
                return true;
            }
        });
        // Only dragging and single taps are handled here, and a drag stops as soon as the finger
        // lifts; the library's PhotoView also zooms on a double tap and keeps a flung image
        // moving.
        gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }

            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scaler.isInProgress() || e2.getPointerCount() > 1) return false;
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override public boolean onSingleTapUp(MotionEvent e) { return performClick(); }
        });
        apply();
    }

    @Override public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        if (enabled) {
            zoom.reset();
            apply();
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (enabled) apply();
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        if (!enabled) return super.onTouchEvent(ev);
        scaler.onTouchEvent(ev);
        gestures.onTouchEvent(ev);
        return true;
    }

    /** Fits the image to the view, adds the zoom, and keeps the image on screen (centred where smaller). */
    private void apply() {
        Drawable d = getDrawable();
        int w = getWidth(), h = getHeight();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || w == 0 || h == 0) return;
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        m.postConcat(zoom);
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        m.mapRect(r);
        float dx = shift(r.left, r.right, w), dy = shift(r.top, r.bottom, h);
        zoom.postTranslate(dx, dy);
        m.postTranslate(dx, dy);
        setImageMatrix(m);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        return end < size ? size - end : 0;
    }
}
