package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.appcompat.widget.Toolbar;
import com.theartofdev.edmodo.cropper.CropImageView;
import kk.gallery.R;

/** View binding of layout/activity_cropper.xml. */
public final class ActivityCropperBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final CropImageView cropImageView;
    public final ProgressBar loadingView;

    private ActivityCropperBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = Views.find(root, R.id.toolbar, "toolbar");
        cropImageView = Views.find(root, R.id.cropImageView, "cropImageView");
        loadingView = Views.find(root, R.id.loadingView, "loadingView");
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityCropperBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_cropper, null, false);
        return new ActivityCropperBinding(root);
    }
}
