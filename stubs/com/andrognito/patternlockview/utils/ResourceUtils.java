// Stand-in for the PatternLockView library's ResourceUtils (not served): resource look-ups.
package com.andrognito.patternlockview.utils;

import android.content.Context;
import androidx.core.content.ContextCompat;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static float getDimensionInPx(Context context, int dimenRes) {
        return context.getResources().getDimension(dimenRes);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
