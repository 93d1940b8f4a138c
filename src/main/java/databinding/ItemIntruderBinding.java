package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import kk.gallery.R;

/** View binding of layout/item_intruder.xml. */
public final class ItemIntruderBinding {
    private final LinearLayout rootView;
    public final ImageView imageView;
    public final TextView timeText;
    public final Button deleteButton;

    private ItemIntruderBinding(View root) {
        rootView = (LinearLayout) root;
        imageView = Views.find(root, R.id.imageView, "imageView");
        timeText = Views.find(root, R.id.timeText, "timeText");
        deleteButton = Views.find(root, R.id.deleteButton, "deleteButton");
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemIntruderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_intruder, parent, false);
        if (attachToParent) parent.addView(root);
        return new ItemIntruderBinding(root);
    }
}
