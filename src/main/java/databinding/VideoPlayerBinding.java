/*
 * Binds the player screen: a VideoPlayerView and two text indicators for brightness and volume,
 * stacked in a FrameLayout root. inflate creates the tree with no parent, and the constructor
 * resolves each child by id through Views.find. It throws on the first id the layout lacks, so
 * every public field is non-null once the object exists.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.sybu.videoplayer.VideoPlayerView;
import kk.gallery.R;

/** View binding of layout/video_player.xml. */
public final class VideoPlayerBinding {
    private final FrameLayout rootView;
    public final VideoPlayerView videoPlayer;
    public final TextView brightnessIndicator;
    public final TextView volumeIndicator;

    private VideoPlayerBinding(View root) {
        rootView = (FrameLayout) root;
        videoPlayer = Views.find(root, R.id.videoPlayer, "videoPlayer");
        brightnessIndicator = Views.find(root, R.id.brightnessIndicator, "brightnessIndicator");
        volumeIndicator = Views.find(root, R.id.volumeIndicator, "volumeIndicator");
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static VideoPlayerBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.video_player, null, false);
        return new VideoPlayerBinding(root);
    }
}
