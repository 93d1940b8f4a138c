package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import kk.gallery.R;

/** View binding of layout/dialog_name_input.xml. */
public final class DialogNameInputBinding {
    private final FrameLayout rootView;
    public final EditText editText;

    private DialogNameInputBinding(View root) {
        rootView = (FrameLayout) root;
        editText = Views.find(root, R.id.editText, "editText");
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static DialogNameInputBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.dialog_name_input, null, false);
        return new DialogNameInputBinding(root);
    }
}
