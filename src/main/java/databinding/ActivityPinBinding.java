package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockView;
import kk.gallery.R;

/** View binding of layout/activity_pin.xml. */
public final class ActivityPinBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final LinearLayout loadingContent;
    public final LinearLayout loginContent;
    public final TextView txtDisplay;
    public final IndicatorDots indicatorDots;
    public final PinLockView pinLockView;
    public final TextView btnPinLength;
    public final TextView btnReset;
    public final FrameLayout adViewContainer;

    private ActivityPinBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = Views.find(root, R.id.toolbar, "toolbar");
        loadingContent = Views.find(root, R.id.loadingContent, "loadingContent");
        loginContent = Views.find(root, R.id.loginContent, "loginContent");
        txtDisplay = Views.find(root, R.id.txtDisplay, "txtDisplay");
        indicatorDots = Views.find(root, R.id.indicatorDots, "indicatorDots");
        pinLockView = Views.find(root, R.id.pinLockView, "pinLockView");
        btnPinLength = Views.find(root, R.id.btnPinLength, "btnPinLength");
        btnReset = Views.find(root, R.id.btnReset, "btnReset");
        adViewContainer = Views.find(root, R.id.adViewContainer, "adViewContainer");
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityPinBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_pin, null, false);
        return new ActivityPinBinding(root);
    }
}
