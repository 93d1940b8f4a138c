package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import kk.gallery.R;

/** View binding of layout/fragment_folder.xml. */
public final class FragmentFolderBinding {
    private final FrameLayout rootView;
    public final RecyclerView recyclerView;
    public final ProgressBar progressBar;
    public final TextView emptyView;

    private FragmentFolderBinding(View root) {
        rootView = (FrameLayout) root;
        recyclerView = Views.find(root, R.id.recyclerView, "recyclerView");
        progressBar = Views.find(root, R.id.progressBar, "progressBar");
        emptyView = Views.find(root, R.id.emptyView, "emptyView");
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentFolderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_folder, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentFolderBinding(root);
    }
}
