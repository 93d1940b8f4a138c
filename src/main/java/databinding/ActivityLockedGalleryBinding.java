package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import kk.gallery.R;

/** View binding of layout/activity_locked_gallery.xml. */
public final class ActivityLockedGalleryBinding {
    private final FrameLayout rootView;
    public final Toolbar toolbar;
    public final TabLayout tabLayout;
    public final ViewPager2 viewPager;
    public final LinearLayout fabInclude;

    private ActivityLockedGalleryBinding(View root) {
        rootView = (FrameLayout) root;
        toolbar = Views.find(root, R.id.toolbar, "toolbar");
        tabLayout = Views.find(root, R.id.tabLayout, "tabLayout");
        viewPager = Views.find(root, R.id.viewPager, "viewPager");
        fabInclude = Views.find(root, R.id.fabInclude, "fabInclude");
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityLockedGalleryBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_locked_gallery, null, false);
        return new ActivityLockedGalleryBinding(root);
    }
}
