package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.github.chrisbanes.photoview.PhotoView;
import kk.gallery.R;

/** View binding of layout/activity_slideshow.xml. */
public final class ActivitySlideshowBinding {
    private final FrameLayout rootView;
    public final PhotoView imageview1;
    public final Toolbar toolBar;
    public final LinearLayout bottom;
    public final Button playButton;
    public final Button intervalButton;
    public final TextView intervalText;

    private ActivitySlideshowBinding(View root) {
        rootView = (FrameLayout) root;
        imageview1 = Views.find(root, R.id.imageview1, "imageview1");
        toolBar = Views.find(root, R.id.toolBar, "toolBar");
        bottom = Views.find(root, R.id.bottom, "bottom");
        playButton = Views.find(root, R.id.playButton, "playButton");
        intervalButton = Views.find(root, R.id.intervalButton, "intervalButton");
        intervalText = Views.find(root, R.id.intervalText, "intervalText");
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivitySlideshowBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_slideshow, null, false);
        return new ActivitySlideshowBinding(root);
    }
}
