package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.andrognito.patternlockview.PatternLockView;
import kk.gallery.R;

/** View binding of layout/activity_pattern.xml. */
public final class ActivityPatternBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final TextView statusText;
    public final LinearLayout loadingContent;
    public final LinearLayout loginContent;
    public final PatternLockView patternLockView;

    private ActivityPatternBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = Views.find(root, R.id.toolbar, "toolbar");
        statusText = Views.find(root, R.id.statusText, "statusText");
        loadingContent = Views.find(root, R.id.loadingContent, "loadingContent");
        loginContent = Views.find(root, R.id.loginContent, "loginContent");
        patternLockView = Views.find(root, R.id.patternLockView, "patternLockView");
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityPatternBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_pattern, null, false);
        return new ActivityPatternBinding(root);
    }
}
