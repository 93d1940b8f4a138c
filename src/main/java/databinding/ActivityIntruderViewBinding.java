package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import kk.gallery.R;

/** View binding of layout/activity_intruder_view.xml. */
public final class ActivityIntruderViewBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final LinearLayout countBanner;
    public final TextView countText;
    public final RecyclerView list;
    public final TextView emptyView;
    public final ImageView fullImage1;
    public final FrameLayout adViewContainer;

    private ActivityIntruderViewBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = Views.find(root, R.id.toolbar, "toolbar");
        countBanner = Views.find(root, R.id.countBanner, "countBanner");
        countText = Views.find(root, R.id.countText, "countText");
        list = Views.find(root, R.id.list, "list");
        emptyView = Views.find(root, R.id.emptyView, "emptyView");
        fullImage1 = Views.find(root, R.id.fullImage1, "fullImage1");
        adViewContainer = Views.find(root, R.id.adViewContainer, "adViewContainer");
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityIntruderViewBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_intruder_view, null, false);
        return new ActivityIntruderViewBinding(root);
    }
}
