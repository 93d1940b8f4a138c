/*
 * Binds the views of one grid cell: inflate builds the cell and the private constructor resolves
 * the image, the video indicator and the selection overlay through Views.find. A missing id throws
 * while the object is being built, so a caller gets either a fully bound cell or an exception.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import kk.gallery.R;

/** View binding of layout/item_photo.xml. */
public final class ItemPhotoBinding {
    private final FrameLayout rootView;
    public final ImageView imageview1;
    public final ImageView videoIndicator;
    public final FrameLayout selectedContainer;

    private ItemPhotoBinding(View root) {
        rootView = (FrameLayout) root;
        imageview1 = Views.find(root, R.id.imageview1, "imageview1");
        videoIndicator = Views.find(root, R.id.videoIndicator, "videoIndicator");
        selectedContainer = Views.find(root, R.id.selectedContainer, "selectedContainer");
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ItemPhotoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The view is inflated unattached and added by hand, so the returned View is always the
        // cell itself and never the parent, which the FrameLayout cast in the constructor relies
        // on.
        View root = inflater.inflate(R.layout.item_photo, parent, false);
        if (attachToParent) parent.addView(root);
        return new ItemPhotoBinding(root);
    }
}
