package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import kk.gallery.R;

/** View binding of layout/activity_locked_grid_view.xml. */
public final class ActivityLockedGridViewBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final RecyclerView recyclerView;
    public final TextView emptyView;
    public final ExtendedFloatingActionButton fabCamera;
    public final ExtendedFloatingActionButton fabAdd;
    public final LinearLayout bottomLayout;
    public final Button unlock;
    public final Button move;
    public final Button share;
    public final Button delete;

    private ActivityLockedGridViewBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = Views.find(root, R.id.toolbar, "toolbar");
        recyclerView = Views.find(root, R.id.recyclerView, "recyclerView");
        emptyView = Views.find(root, R.id.emptyView, "emptyView");
        fabCamera = Views.find(root, R.id.fabCamera, "fabCamera");
        fabAdd = Views.find(root, R.id.fabAdd, "fabAdd");
        bottomLayout = Views.find(root, R.id.bottomLayout, "bottomLayout");
        unlock = Views.find(root, R.id.unlock, "unlock");
        move = Views.find(root, R.id.move, "move");
        share = Views.find(root, R.id.share, "share");
        delete = Views.find(root, R.id.delete, "delete");
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityLockedGridViewBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_locked_grid_view, null, false);
        return new ActivityLockedGridViewBinding(root);
    }
}
