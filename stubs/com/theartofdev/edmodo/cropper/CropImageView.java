// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper, not served):
// loads an image from a Uri off the main thread, shows it fitted with a crop window that the user
// drags (inside to move, near a corner to resize), and hands back the cropped bitmap through the
// crop-complete listener. Only the members the app uses.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.io.InputStream;

public class CropImageView extends View {
    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** Result of a crop: the cropped bitmap. */
    public static class CropResult {
        /**
         * Only the bitmap is carried. The real result also exposes the source Uri, the crop
         * rectangle, the rotation and any error.
         */
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private static final int MAX_SIDE = 2048;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final float density = getResources().getDisplayMetrics().density;
    private Bitmap bitmap;
    private OnSetImageUriCompleteListener uriListener;
    private OnCropImageCompleteListener cropListener;
    private int dragMode; // 0 none, 1 move, 2..5 corners (left-top, right-top, left-bottom, right-bottom)
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        uriListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    /** Decodes the image (scaled down to at most 2048 px a side) on a worker thread. */
    public void setImageUriAsync(Uri uri) {
        // Only the sample size scales the image here, and EXIF orientation is not applied. A
        // rotated photo therefore shows and crops as stored, whereas the real view turns it
        // upright first.
        Context context = getContext();
        new Thread(() -> {
            Bitmap decoded = null;
            Exception error = null;
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, o);
                }
                o.inJustDecodeBounds = false;
                o.inSampleSize = 1;
                while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > MAX_SIDE) o.inSampleSize *= 2;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    decoded = BitmapFactory.decodeStream(in, null, o);
                }
                if (decoded == null) error = new IllegalArgumentException("Cannot decode image: " + uri);
            } catch (Exception e) {
                error = e;
            }
            Bitmap result = decoded;
            Exception failure = error;
            main.post(() -> {
                if (result != null) showBitmap(result);
                if (uriListener != null) uriListener.onSetImageUriComplete(this, uri, failure);
            });
        }, "crop-load").start();
    }

    private void showBitmap(Bitmap bm) {
        bitmap = bm;
        cropRect.setEmpty();
        layoutImage();
        invalidate();
    }

    /** Crops on a worker thread and reports the result to the crop-complete listener. */
    public void getCroppedImageAsync() {
        Bitmap src = bitmap;
        if (src == null || imageRect.isEmpty()) return;
        float s = src.getWidth() / imageRect.width();
        int x = clamp((int) ((cropRect.left - imageRect.left) * s), 0, src.getWidth() - 1);
        int y = clamp((int) ((cropRect.top - imageRect.top) * s), 0, src.getHeight() - 1);
        int w = clamp((int) (cropRect.width() * s), 1, src.getWidth() - x);
        int h = clamp((int) (cropRect.height() * s), 1, src.getHeight() - y);
        new Thread(() -> {
            Bitmap cropped = Bitmap.createBitmap(src, x, y, w, h);
            main.post(() -> {
                if (cropListener != null) cropListener.onCropImageComplete(this, new CropResult(cropped));
            });
        }, "crop-run").start();
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cropRect.setEmpty();
        layoutImage();
    }

    private void layoutImage() {
        if (bitmap == null || getWidth() == 0) return;
        RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF dst = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        matrix.mapRect(imageRect, src);
        if (cropRect.isEmpty()) {
            cropRect.set(imageRect);
            cropRect.inset(imageRect.width() * 0.1f, imageRect.height() * 0.1f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, matrix, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, paint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, paint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * density);
        canvas.drawRect(cropRect, paint);
        paint.setStyle(Paint.Style.FILL);
        float r = 6 * density;
        canvas.drawCircle(cropRect.left, cropRect.top, r, paint);
        canvas.drawCircle(cropRect.right, cropRect.top, r, paint);
        canvas.drawCircle(cropRect.left, cropRect.bottom, r, paint);
        canvas.drawCircle(cropRect.right, cropRect.bottom, r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null) return false;
        float x = e.getX(), y = e.getY(), touch = 24 * density;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the four corners and the inside of the window respond here. The real crop
                // window can also be resized by dragging one of its sides.
                boolean nearL = Math.abs(x - cropRect.left) < touch, nearR = Math.abs(x - cropRect.right) < touch;
                boolean nearT = Math.abs(y - cropRect.top) < touch, nearB = Math.abs(y - cropRect.bottom) < touch;
                if (nearL && nearT) dragMode = 2;
                else if (nearR && nearT) dragMode = 3;
                else if (nearL && nearB) dragMode = 4;
                else if (nearR && nearB) dragMode = 5;
                else dragMode = cropRect.contains(x, y) ? 1 : 0;
                if (dragMode != 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                drag(x - lastX, y - lastY, x, y);
                invalidate();
                break;
            default:
                dragMode = 0;
        }
        lastX = x;
        lastY = y;
        return dragMode != 0 || e.getActionMasked() != MotionEvent.ACTION_DOWN;
    }

    private void drag(float dx, float dy, float x, float y) {
        float min = 48 * density;
        RectF c = cropRect, im = imageRect;
        if (dragMode == 1) {
            float ox = Math.max(im.left - c.left, Math.min(im.right - c.right, dx));
            float oy = Math.max(im.top - c.top, Math.min(im.bottom - c.bottom, dy));
            c.offset(ox, oy);
            return;
        }
        // The corners move freely, so no aspect ratio is ever kept. The real view can hold one
        // through setFixedAspectRatio.
        if (dragMode == 2 || dragMode == 4) c.left = Math.max(im.left, Math.min(x, c.right - min));
        if (dragMode == 3 || dragMode == 5) c.right = Math.min(im.right, Math.max(x, c.left + min));
        if (dragMode == 2 || dragMode == 3) c.top = Math.max(im.top, Math.min(y, c.bottom - min));
        if (dragMode == 4 || dragMode == 5) c.bottom = Math.min(im.bottom, Math.max(y, c.top + min));
    }
}
