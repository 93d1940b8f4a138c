// Stand-in for the PatternLockView library (com.andrognito.patternlockview, not served): a view that
// tracks the finger over a grid of dots (3x3 by default), joins the dots it crosses into a pattern
// and reports start / progress / complete / cleared to its listeners. Only the members the app uses.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    public enum PatternViewMode { CORRECT, WRONG }

    public enum AspectRatio { ASPECT_RATIO_SQUARE, ASPECT_RATIO_HEIGHT_BIAS }

    /** One dot of the grid. */
    public static final class Dot {
        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Dot && ((Dot) o).row == row && ((Dot) o).column == column;
        }

        @Override
        public int hashCode() {
            return row * 31 + column;
        }
    }

    private static final long CLEAR_DELAY_MS = 1000;

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final ArrayList<Dot> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable clearRunnable = this::clearPattern;

    private int dotCount = 3;
    private int dotNormalSize;
    private int dotSelectedSize;
    private int pathWidth;
    private boolean aspectRatioEnabled;
    private AspectRatio aspectRatio = AspectRatio.ASPECT_RATIO_SQUARE;
    private int dotAnimationDuration = 190;
    private int pathEndAnimationDuration = 100;
    private int normalStateColor = Color.WHITE;
    private int correctStateColor = Color.WHITE;
    private int wrongStateColor = 0xFFF4511E;
    private boolean inStealthMode;
    private boolean tactileFeedbackEnabled = true;
    private boolean inputEnabled = true;
    private PatternViewMode viewMode = PatternViewMode.CORRECT;

    private boolean inProgress;
    private float fingerX = -1, fingerY = -1;
    private long lastDotTime;
    private long releaseTime;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        dotNormalSize = (int) (10 * d);
        dotSelectedSize = (int) (24 * d);
        pathWidth = (int) (3 * d);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    // ---- properties used by the app ----

    public int getDotCount() {
        return dotCount;
    }

    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        pattern.clear();
        requestLayout();
        invalidate();
    }

    public int getDotNormalSize() {
        return dotNormalSize;
    }

    public void setDotNormalSize(int size) {
        dotNormalSize = size;
        invalidate();
    }

    public int getDotSelectedSize() {
        return dotSelectedSize;
    }

    public void setDotSelectedSize(int size) {
        dotSelectedSize = size;
        invalidate();
    }

    public int getPathWidth() {
        return pathWidth;
    }

    public void setPathWidth(int width) {
        pathWidth = width;
        invalidate();
    }

    public boolean isAspectRatioEnabled() {
        return aspectRatioEnabled;
    }

    public void setAspectRatioEnabled(boolean enabled) {
        aspectRatioEnabled = enabled;
        requestLayout();
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(AspectRatio ratio) {
        aspectRatio = ratio;
        requestLayout();
    }

    public int getDotAnimationDuration() {
        return dotAnimationDuration;
    }

    public void setDotAnimationDuration(int ms) {
        dotAnimationDuration = ms;
    }

    public int getPathEndAnimationDuration() {
        return pathEndAnimationDuration;
    }

    public void setPathEndAnimationDuration(int ms) {
        pathEndAnimationDuration = ms;
    }

    public int getCorrectStateColor() {
        return correctStateColor;
    }

    public void setCorrectStateColor(int color) {
        correctStateColor = color;
        invalidate();
    }

    public boolean isInStealthMode() {
        return inStealthMode;
    }

    public void setInStealthMode(boolean stealth) {
        inStealthMode = stealth;
        invalidate();
    }

    public boolean isTactileFeedbackEnabled() {
        return tactileFeedbackEnabled;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedbackEnabled = enabled;
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    /** The dots of the current pattern, in drawing order. */
    public List<Dot> getPattern() {
        return new ArrayList<>(pattern);
    }

    public void setViewMode(PatternViewMode mode) {
        viewMode = mode;
        invalidate();
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void clearPattern() {
        removeCallbacks(clearRunnable);
        pattern.clear();
        inProgress = false;
        viewMode = PatternViewMode.CORRECT;
        invalidate();
        for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onCleared();
    }

    /** Leaves the pattern (and a WRONG mode) on screen for a moment, then clears it. */
    public void clearPatternWithDelay() {
        removeCallbacks(clearRunnable);
        postDelayed(clearRunnable, CLEAR_DELAY_MS);
    }

    // ---- layout and drawing ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = (int) (300 * getResources().getDisplayMetrics().density);
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? fallback : MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? fallback : MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatioEnabled) {
            int side = Math.min(w, h);
            if (aspectRatio == AspectRatio.ASPECT_RATIO_SQUARE) {
                w = side;
                h = side;
            } else {
                w = side;
            }
        }
        setMeasuredDimension(w, h);
    }

    private float cellW() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) dotCount;
    }

    private float cellH() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) dotCount;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellW() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellH() * (row + 0.5f);
    }

    private int stateColor() {
        return viewMode == PatternViewMode.WRONG ? wrongStateColor : correctStateColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean hidden = inStealthMode && viewMode != PatternViewMode.WRONG;
        long now = SystemClock.uptimeMillis();
        boolean animating = false;
        if (!hidden && !pattern.isEmpty()) {
            pathPaint.setStrokeWidth(pathWidth);
            pathPaint.setColor(stateColor());
            for (int i = 1; i < pattern.size(); i++) {
                Dot a = pattern.get(i - 1), b = pattern.get(i);
                canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), pathPaint);
            }
            Dot last = pattern.get(pattern.size() - 1);
            float lx = centerX(last.column), ly = centerY(last.row);
            if (inProgress && fingerX >= 0) {
                canvas.drawLine(lx, ly, fingerX, fingerY, pathPaint);
            } else if (fingerX >= 0 && now - releaseTime < pathEndAnimationDuration) {
                // The loose end of the line retracts into the last dot after the finger lifts.
                float f = (now - releaseTime) / (float) pathEndAnimationDuration;
                canvas.drawLine(lx, ly, fingerX + (lx - fingerX) * f, fingerY + (ly - fingerY) * f, pathPaint);
                animating = true;
            }
        }
        for (int r = 0; r < dotCount; r++) {
            for (int c = 0; c < dotCount; c++) {
                boolean selected = !hidden && pattern.contains(new Dot(r, c));
                float size = dotNormalSize;
                if (selected) {
                    size = dotSelectedSize;
                    Dot last = pattern.get(pattern.size() - 1);
                    if (last.row == r && last.column == c && now - lastDotTime < dotAnimationDuration) {
                        float f = (now - lastDotTime) / (float) dotAnimationDuration;
                        size = dotNormalSize + (dotSelectedSize - dotNormalSize) * f;
                        animating = true;
                    }
                }
                dotPaint.setColor(selected ? stateColor() : normalStateColor);
                canvas.drawCircle(centerX(c), centerY(r), size / 2f, dotPaint);
            }
        }
        if (animating) postInvalidateOnAnimation();
    }

    // ---- touch tracking ----

    private Dot hitDot(float x, float y) {
        float radius = Math.min(cellW(), cellH()) * 0.35f;
        for (int r = 0; r < dotCount; r++) {
            for (int c = 0; c < dotCount; c++) {
                float dx = x - centerX(c), dy = y - centerY(r);
                if (dx * dx + dy * dy <= radius * radius) return new Dot(r, c);
            }
        }
        return null;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    private void addDot(Dot dot) {
        if (!inProgress) {
            inProgress = true;
            for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onStarted();
        }
        if (!pattern.isEmpty()) {
            // Dots lying exactly on the straight line from the last dot join the pattern too.
            Dot last = pattern.get(pattern.size() - 1);
            int dr = dot.row - last.row, dc = dot.column - last.column;
            int steps = gcd(Math.abs(dr), Math.abs(dc));
            for (int i = 1; i < steps; i++) {
                Dot mid = new Dot(last.row + dr / steps * i, last.column + dc / steps * i);
                if (!pattern.contains(mid)) pattern.add(mid);
            }
        }
        pattern.add(dot);
        lastDotTime = SystemClock.uptimeMillis();
        if (tactileFeedbackEnabled) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        List<Dot> copy = getPattern();
        for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onProgress(copy);
    }

    private void track(float x, float y) {
        Dot dot = hitDot(x, y);
        if (dot != null && !pattern.contains(dot)) addDot(dot);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(clearRunnable);
                pattern.clear();
                inProgress = false;
                track(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) track(event.getHistoricalX(i), event.getHistoricalY(i));
                track(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                fingerX = event.getX();
                fingerY = event.getY();
                releaseTime = SystemClock.uptimeMillis();
                if (inProgress) {
                    inProgress = false;
                    List<Dot> copy = getPattern();
                    for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onComplete(copy);
                }
                invalidate();
                return true;
            default:
                return true;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }
}
