package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;
import kk.gallery.R;

/** View binding of layout/image_viewer.xml. */
public final class ImageViewerBinding {
    private final FrameLayout rootView;
    public final ViewPager2 viewPager;
    public final Toolbar toolBar;
    public final LinearLayout bottomLayout;
    public final Button moveVault;
    public final Button moveOutside;
    public final Button moveLockFiles;
    public final Button delete;

    private ImageViewerBinding(View root) {
        rootView = (FrameLayout) root;
        viewPager = Views.find(root, R.id.viewPager, "viewPager");
        toolBar = Views.find(root, R.id.toolBar, "toolBar");
        bottomLayout = Views.find(root, R.id.bottomLayout, "bottomLayout");
        moveVault = Views.find(root, R.id.moveVault, "moveVault");
        moveOutside = Views.find(root, R.id.moveOutside, "moveOutside");
        moveLockFiles = Views.find(root, R.id.moveLockFiles, "moveLockFiles");
        delete = Views.find(root, R.id.delete, "delete");
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ImageViewerBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.image_viewer, null, false);
        return new ImageViewerBinding(root);
    }
}
