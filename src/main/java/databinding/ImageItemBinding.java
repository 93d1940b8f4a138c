package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.chrisbanes.photoview.PhotoView;
import kk.gallery.R;

/** View binding of layout/image_item.xml. */
public final class ImageItemBinding {
    private final FrameLayout rootView;
    public final SubsamplingScaleImageView imagePhoto;
    public final PhotoView imageGif;
    public final ProgressBar loadingIndicator;

    private ImageItemBinding(View root) {
        rootView = (FrameLayout) root;
        imagePhoto = Views.find(root, R.id.imagePhoto, "imagePhoto");
        imageGif = Views.find(root, R.id.imageGif, "imageGif");
        loadingIndicator = Views.find(root, R.id.loadingIndicator, "loadingIndicator");
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ImageItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.image_item, parent, false);
        if (attachToParent) parent.addView(root);
        return new ImageItemBinding(root);
    }
}
