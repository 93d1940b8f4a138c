/*
 * Binds a screen made of a toolbar and an email field: inflate creates the layout with no parent,
 * and the constructor casts the root to LinearLayout and resolves both children through
 * Views.find, which throws when either id is absent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import kk.gallery.R;

/** View binding of layout/recovery_email.xml. */
public final class RecoveryEmailBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final EditText edtEmail;

    private RecoveryEmailBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = Views.find(root, R.id.toolbar, "toolbar");
        edtEmail = Views.find(root, R.id.edtEmail, "edtEmail");
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static RecoveryEmailBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.recovery_email, null, false);
        return new RecoveryEmailBinding(root);
    }
}
