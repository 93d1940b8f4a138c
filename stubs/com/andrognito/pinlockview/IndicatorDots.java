// Stand-in for the PinLockView library's IndicatorDots (not served): a row of dots that fill as
// PIN digits are entered. Type 0 shows pinLength dots and fills them; other types show only the
// dots entered so far.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class IndicatorDots extends LinearLayout {
    private static final int TYPE_FIXED = 0;

    private int indicatorType = TYPE_FIXED;
    private int pinLength = 4;
    private int filled;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library's IndicatorDots, which reads dot diameter, spacing, filled and empty
     * drawables, pin length and indicator type from attrs, this stub ignores them and always
     * starts as type 0 with four dots.
     */
    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        rebuild();
    }

    public void setIndicatorType(int type) {
        indicatorType = type;
        rebuild();
    }

    public void setPinLength(int length) {
        pinLength = length;
        filled = Math.min(filled, length);
        rebuild();
    }

    void updateDot(int length) {
        filled = length;
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        float d = getResources().getDisplayMetrics().density;
        int size = (int) (12 * d), margin = (int) (8 * d);
        int count = indicatorType == TYPE_FIXED ? pinLength : filled;
        for (int i = 0; i < count; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setStroke((int) (2 * d), Color.WHITE);
            dot.setColor(i < filled ? Color.WHITE : Color.TRANSPARENT);
            View v = new View(getContext());
            v.setBackground(dot);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            addView(v, lp);
        }
    }
}
