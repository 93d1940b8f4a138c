// Stand-in for the PinLockView library (com.andrognito.pinlockview, not served): a keypad with the
// digits 0-9 and a delete key. Digits are collected up to pinLength; the attached IndicatorDots
// follow the count and the PinLockListener hears onPinChange / onComplete / onEmpty.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class PinLockView extends LinearLayout {
    private final StringBuilder pin = new StringBuilder();
    private final List<TextView> keys = new ArrayList<>();
    private int pinLength = 4;
    private int textColor = Color.WHITE;
    private IndicatorDots indicatorDots;
    private PinLockListener listener;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        // The AttributeSet goes only to LinearLayout. None of the library's own XML attributes,
        // such as the PIN length or the keypad text colour, are read here. They keep the defaults
        // set in the fields, whereas the real view takes them from its layout.
        super(context, attrs);
        setOrientation(VERTICAL);
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", "\u232B"}};
        int height = (int) (64 * getResources().getDisplayMetrics().density);
        for (String[] row : rows) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            for (String label : row) {
                TextView key = new TextView(context);
                key.setText(label);
                key.setGravity(Gravity.CENTER);
                key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                key.setTextColor(textColor);
                if (label.equals("\u232B")) {
                    key.setContentDescription("delete");
                    key.setOnClickListener(v -> deleteDigit());
                    key.setOnLongClickListener(v -> {
                        resetPinLockView();
                        notifyChange();
                        return true;
                    });
                } else if (!label.isEmpty()) {
                    key.setContentDescription(label);
                    key.setOnClickListener(v -> addDigit(label.charAt(0)));
                }
                keys.add(key);
                line.addView(key, new LayoutParams(0, height, 1f));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public int getPinLength() {
        return pinLength;
    }

    public void setPinLength(int length) {
        pinLength = length;
        if (pin.length() > length) pin.setLength(length);
        if (indicatorDots != null) indicatorDots.setPinLength(length);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
        for (TextView key : keys) key.setTextColor(color);
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        indicatorDots = dots;
        dots.setPinLength(pinLength);
        dots.updateDot(pin.length());
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    /** Clears the digits entered so far. */
    public void resetPinLockView() {
        pin.setLength(0);
        if (indicatorDots != null) indicatorDots.updateDot(0);
    }

    private void addDigit(char digit) {
        if (pin.length() >= pinLength) return;
        pin.append(digit);
        if (indicatorDots != null) indicatorDots.updateDot(pin.length());
        if (listener == null) return;
        if (pin.length() == pinLength) listener.onComplete(pin.toString());
        else listener.onPinChange(pin.length(), pin.toString());
    }

    private void deleteDigit() {
        if (pin.length() == 0) return;
        pin.setLength(pin.length() - 1);
        if (indicatorDots != null) indicatorDots.updateDot(pin.length());
        notifyChange();
    }

    private void notifyChange() {
        if (listener == null) return;
        if (pin.length() == 0) listener.onEmpty();
        else listener.onPinChange(pin.length(), pin.toString());
    }
}
