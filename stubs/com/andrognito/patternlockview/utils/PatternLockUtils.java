// Stand-in for the PatternLockView library's PatternLockUtils (not served): pattern to string.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;
import java.util.List;

public final class PatternLockUtils {
    private PatternLockUtils() {
    }

    /** Each dot gives its id (row * dotCount + column), in drawing order: "0124" etc. */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder sb = new StringBuilder();
        if (pattern == null) return "";
        for (PatternLockView.Dot dot : pattern) {
            sb.append(dot.getRow() * view.getDotCount() + dot.getColumn());
        }
        return sb.toString();
    }
}
