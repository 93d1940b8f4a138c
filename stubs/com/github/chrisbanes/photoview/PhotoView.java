// Stand-in for the PhotoView library (com.github.chrisbanes.photoview, not served): an ImageView
// that shows its image fitted to the view, zooms in/out on double tap (and pans while zoomed),
// and reports single taps and scale changes. Only the members the app uses.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    public interface OnScaleChangedListener {
        void onScaleChange(float scaleFactor, float focusX, float focusY);
    }

    /**
     * There is a single fixed zoom level here. The real view has minimum, medium and maximum
     * scales (1, 1.75 and 3 by default), which a double tap steps through.
     */
    private static final float ZOOM = 3f;
    private Matrix base;
    private Matrix zoom;
    private float scale = 1f;
    private OnViewTapListener tapListener;
    private OnScaleChangedListener scaleListener;
    private final GestureDetector detector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        base = new Matrix();
        zoom = new Matrix();
        super.setScaleType(ScaleType.MATRIX);
        // Only these gestures are detected, with no scale detector. Pinch-to-zoom and flings do
        // nothing here, unlike the real view, and the scale listener hears only double-tap steps.
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) tapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float factor = scale > 1f ? 1f / scale : ZOOM;
                zoom.postScale(factor, factor, e.getX(), e.getY());
                scale *= factor;
                if (scale <= 1f) zoom.reset();
                apply();
                if (scaleListener != null) scaleListener.onScaleChange(factor, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale <= 1f) return false;
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
    }

    /** Current zoom (1 = fitted). */
    public float getScale() {
        return scale;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        tapListener = listener;
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        scaleListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (zoom != null) {
            zoom.reset();
            scale = 1f;
            apply();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        apply();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        if (scale > 1f && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        return handled || super.onTouchEvent(event);
    }

    private void apply() {
        Drawable d = getDrawable();
        if (base == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        base.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        if (scale > 1f) {
            // Keep the zoomed image covering the view: no empty border may be dragged in.
            Matrix m = new Matrix(base);
            m.postConcat(zoom);
            RectF r = new RectF(src);
            m.mapRect(r);
            zoom.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        }
        Matrix m = new Matrix(base);
        m.postConcat(zoom);
        setImageMatrix(m);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) return size / 2f - (start + end) / 2f;
        if (start > 0) return -start;
        return end < size ? size - end : 0;
    }
}
