/*
 * Binds a list screen with a toolbar, a list, a progress bar, an empty-state text, unlock and
 * delete buttons and an ad container. inflate creates the tree with no parent, and the constructor
 * resolves every child through Views.find, so one missing id throws before any field can be used.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import kk.gallery.R;

/** View binding of layout/recycle_pin.xml. */
public final class RecyclePinBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final RecyclerView recyclerView;
    public final ProgressBar progressBar;
    public final TextView emptyView;
    public final Button btnUnlock;
    public final Button btnDelete;
    public final FrameLayout adViewContainer;

    private RecyclePinBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = Views.find(root, R.id.toolbar, "toolbar");
        recyclerView = Views.find(root, R.id.recyclerView, "recyclerView");
        progressBar = Views.find(root, R.id.progressBar, "progressBar");
        emptyView = Views.find(root, R.id.emptyView, "emptyView");
        btnUnlock = Views.find(root, R.id.btnUnlock, "btnUnlock");
        btnDelete = Views.find(root, R.id.btnDelete, "btnDelete");
        adViewContainer = Views.find(root, R.id.adViewContainer, "adViewContainer");
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static RecyclePinBinding inflate(LayoutInflater inflater) {
        // With a null parent the attach flag has no effect, and the inflated root comes back as it
        // is, ready for the LinearLayout cast.
        View root = inflater.inflate(R.layout.recycle_pin, null, false);
        return new RecyclePinBinding(root);
    }
}
