package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.andrognito.patternlockview.PatternLockView;
import kk.gallery.R;

/** View binding of layout/activity_pattern_change.xml. */
public final class ActivityPatternChangeBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final TextView statusText;
    public final PatternLockView patternLockView;
    public final FrameLayout adViewContainer;

    private ActivityPatternChangeBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = Views.find(root, R.id.toolbar, "toolbar");
        statusText = Views.find(root, R.id.statusText, "statusText");
        patternLockView = Views.find(root, R.id.patternLockView, "patternLockView");
        adViewContainer = Views.find(root, R.id.adViewContainer, "adViewContainer");
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityPatternChangeBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_pattern_change, null, false);
        return new ActivityPatternChangeBinding(root);
    }
}
