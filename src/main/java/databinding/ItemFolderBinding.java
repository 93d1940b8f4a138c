package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import kk.gallery.R;

/** View binding of layout/item_folder.xml. */
public final class ItemFolderBinding {
    private final LinearLayout rootView;
    public final ImageView imageview1;
    public final TextView nameText;
    public final TextView countText;
    public final TextView moreButton;

    private ItemFolderBinding(View root) {
        rootView = (LinearLayout) root;
        imageview1 = Views.find(root, R.id.imageview1, "imageview1");
        nameText = Views.find(root, R.id.nameText, "nameText");
        countText = Views.find(root, R.id.countText, "countText");
        moreButton = Views.find(root, R.id.moreButton, "moreButton");
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemFolderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_folder, parent, false);
        if (attachToParent) parent.addView(root);
        return new ItemFolderBinding(root);
    }
}
