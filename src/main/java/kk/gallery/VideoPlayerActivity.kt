/*
 * Plays a list of locked videos taken from SelectedFiles, starting at the index passed in the
 * intent. Each load runs in a main-thread coroutine that resolves the file's locker root, hands
 * the built path to the player, registers a completion callback and refreshes the next and
 * previous buttons. The position field is the shared state that button clicks, completion handling
 * and button enabling all read. Left-swipe callbacks step the window brightness and right-swipe
 * callbacks step the music stream volume, each shown in an indicator that is hidden when the swipe
 * ends.
 */
package kk.gallery

import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.gallery.folder.VaultImportActivity
import app.storage.LockedFileBean
import app.storage.SelectedFiles
import app.storage.PreferencesKt.getPlayNextVideo
import com.sybu.videoplayer.SwipeListener
import com.sybu.videoplayer.VideoPlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.ui.DialogUtils
import databinding.VideoPlayerBinding
import ads.AdsHelper

class VideoPlayerActivity : VaultImportActivity() {
    private lateinit var binding: VideoPlayerBinding
    private var position = 0
    private var items: ArrayList<LockedFileBean> = ArrayList()
    /**
     * DelayedAdvance posts its delayed auto-advance here, so tryAdvance runs on the UI thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Brightness in steps from 0 to 30; onResume skips a value of 0, so the window keeps its
     * current brightness then.
     */
    private var brightness = 0f
    /**
     * Kept fractional so that several quarter steps add up before the integer stream volume
     * changes.
     */
    private var volume = 0f
    private var audioManager: AudioManager? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = VideoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        position = intent.getIntExtra("position", 0)
        // A null file list becomes an empty list, so items is never null.
        // With nothing to play, the screen closes.
        items = SelectedFiles.getFileList() ?: arrayListOf()
        if (items.isEmpty()) return finish()

        binding.videoPlayer.getNextButton()?.setOnClickListener {
            onNextClicked(it)
        }
        binding.videoPlayer.getPreviousButton()?.setOnClickListener {
            onPreviousClicked(it)
        }

        binding.videoPlayer.setSwipeListener(object : SwipeListener {
            override fun onLeftSwipe(swiped: Boolean) {
                binding.brightnessIndicator.visibility = View.VISIBLE
                binding.volumeIndicator.visibility = View.GONE
                // Each event moves brightness by 0.5 in the swiped direction, and a step that
                // would leave 0..30 is dropped, so at 29.8 an upward step to 30.3 leaves it at
                // 29.8.
                val one_p = brightness + 0.5f
                val less_one_p = brightness - 0.5f
                if (swiped && one_p in 0.0..30.0) {
                    brightness = one_p
                } else if (!swiped && less_one_p in 0.0..30.0) {
                    brightness = less_one_p
                }
                binding.brightnessIndicator.text = brightness.toInt().toString()
                setWindowBrightness(brightness)
            }

            override fun onRightSwipe(swiped: Boolean) {
                binding.volumeIndicator.visibility = View.VISIBLE
                binding.brightnessIndicator.visibility = View.GONE
                // The AudioManager is only set in onResume; while it is null the handler stops
                // here, after switching the indicators.
                val max = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: return
                // With quarter steps, volume 3.0 needs four upward events to reach 4.0, and until
                // then toInt keeps both the indicator and the stream at 3.
                val one_point = volume + 0.25f
                val neg_p = volume - 0.25f
                if (swiped && one_point in 0.0..max.toDouble()) {
                    volume = one_point
                } else if (!swiped && neg_p in 0.0..max.toDouble()) {
                    volume = neg_p
                }
                binding.volumeIndicator.text = volume.toInt().toString()
                audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, volume.toInt(), 0)
            }

            override fun onSwipeEnded() {
                binding.volumeIndicator.visibility = View.GONE
                binding.brightnessIndicator.visibility = View.GONE
                DialogUtils.hideSystemBars(this@VideoPlayerActivity, binding.videoPlayer)

            }
        })

        loadCurrentVideo()
        binding.videoPlayer.onVideoBackClicked {
            this.handleBackPressed()
        }
        binding.videoPlayer.onVideoRotateClicked { DialogUtils.toggleOrientation(this) }
    }

    /**
     * Does nothing on the last item, where updateNavigationButtons also disables the button.
     */
    private fun onNextClicked(view: View) {
        val total = items.size
        if (total - 1 > position) {
            position++
            loadCurrentVideo()
        }
    }

    private fun onPreviousClicked(view: View) {
        if (position > 0) {
            position--
            loadCurrentVideo()
        }
    }

    private fun loadCurrentVideo() {
        lifecycleScope.launch(Dispatchers.Main) {
            // The locker root lookup suspends; the path then joins that root, the hidden folder
            // and the file's id.
            val locker_path = findLockerRootSuspend(items[position].fileId)
            binding.videoPlayer.setVideo(
                "$locker_path/.acme_gallerylocker/${items[position].fileId}",
                true
            )
            // Registered again on every load, so the end of any video schedules tryAdvance half a
            // second later.
            binding.videoPlayer.onVideoCompleted(DelayedAdvance(this@VideoPlayerActivity))
            updateNavigationButtons()
        }
    }

    /**
     * Advances only when the play-next preference is on and another item follows; otherwise,
     * including on the last item, it leaves the screen through handleBackPressed.
     */
    internal fun tryAdvance() {
        val total = items.size
        if (getPlayNextVideo(this) && total - 1 > position) {
            position++
            loadCurrentVideo()
        } else handleBackPressed()
    }

    // Brightness steps run from 0 to 30 and map onto the window's 0..1 range.
    private fun setWindowBrightness(brightness: Float) {
        val layout = window.attributes
        // The factor is about 1/30, so step 30 gives full brightness 1.0 and step 15 gives 0.5.
        layout.screenBrightness = brightness * 0.033333335f
        window.attributes = layout
    }

    /**
     * Enables the next and previous buttons according to the current position.
     */
    private fun updateNavigationButtons() {
        // With 3 items at position 2, next is disabled and previous enabled; with a single item
        // both are disabled.
        val total = items.size
        binding.videoPlayer.setEnableNext(total - 1 != position)
        binding.videoPlayer.setEnablePrevious(0 != position)
    }

    override fun onResume() {
        super.onResume()
        DialogUtils.hideSystemBars(this, binding.videoPlayer)
        binding.videoPlayer.onResume()
        // Fetched only once, but volume is read again from the stream on every resume, so changes
        // made outside the screen are picked up.
        if (audioManager == null) {
            audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        }
        volume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)?.toFloat() ?: 0F
        if (brightness == 0.0f) return
        setWindowBrightness(brightness)
    }

    override fun handleBackPressed() {
        // AdsHelper is told the screen is closing before the inherited back handling runs.
        AdsHelper.onScreenClosed(this)
        super.handleBackPressed()
    }
}
