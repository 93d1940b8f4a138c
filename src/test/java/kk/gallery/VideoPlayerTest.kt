/*
 * Opens VideoPlayerActivity the way the grid does: the videos go into SelectedFiles, and the
 * intent carries the start position and the folder list. The helpers reach into VideoPlayerView,
 * whose first child is the VideoView and second the top bar. awaitPlaying polls the VideoView's
 * path until it names the expected locker file. The tests cover list bounds, completion with and
 * without "play_next_video", a brightness swipe, rotation, back, and a start without a list.
 */
package kk.gallery

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import app.storage.SelectedFiles
import app.ui.DialogUtils
import com.sybu.videoplayer.VideoPlayerView
import kk.gallery.lockerkit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The video player, opened as the grid opens a video (SelectedFiles, "position", "all_folders"). */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    @get:Rule val db = ClosesDatabase()

    private fun open(count: Int, position: Int): VideoPlayerActivity {
        // Builds count videos with ids "300", "301" and so on in Clips. For example, count 3 gives
        // 300, 301 and 302, each a 64-byte locker file.
        SelectedFiles.setFileList(ArrayList((0 until count).map { lockFile("30$it", "Clips", "v$it.mp4", image = false) }))
        val i = Intent(app, VideoPlayerActivity::class.java).putExtra("position", position)
            .putStringArrayListExtra("all_folders", arrayListOf("Clips"))
        return start(VideoPlayerActivity::class.java, i)
    }

    private fun VideoPlayerActivity.player() = find<VideoPlayerView>(R.id.videoPlayer)

    /**
     * Shadow of the VideoView, the player's first child; the tests read its videoPath and its
     * completion listener.
     */
    private fun VideoPlayerActivity.video() = shadowOf(player().getChildAt(0) as VideoView)

    /**
     * Compares against the locker path, so passing means the player resolved the id to its file.
     */
    private fun VideoPlayerActivity.awaitPlaying(id: String) =
        waitFor("video $id") { video().videoPath == lockerFile(id).path }

    /** The player's top bar: back, spacer, rotate. */
    private fun VideoPlayerActivity.topButton(index: Int) = (player().getChildAt(1) as ViewGroup).getChildAt(index)

    @Test
    fun nextPreviousStayWithinTheListAndCompletionPlaysTheNextVideo() {
        val player = open(3, 0)
        player.awaitPlaying("300")
        // At position 0 previous is disabled, and clicking it anyway must not move playback.
        assertFalse(player.player().getPreviousButton()!!.isEnabled)
        player.player().getPreviousButton()!!.performClick()
        player.player().getNextButton()!!.performClick()
        player.awaitPlaying("301")
        player.player().getNextButton()!!.performClick()
        player.awaitPlaying("302")
        assertFalse(player.player().getNextButton()!!.isEnabled)
        // Next is disabled on the last video. After a click and 200 ms of looper time, the path
        // must still be 302's.
        player.player().getNextButton()!!.performClick()
        idle(200)
        assertEquals(lockerFile("302").path, player.video().videoPath)
        player.player().getPreviousButton()!!.performClick()
        player.awaitPlaying("301")

        // Simulates the end of 301; with play-next unset, the next video starts.
        player.video().onCompletionListener.onCompletion(null)
        player.awaitPlaying("302")
        // Ending the last video closes the player instead of wrapping around.
        player.video().onCompletionListener.onCompletion(null)
        waitFor("player closed") { player.isFinishing }
    }

    @Test
    fun swipeRotateBackAndPlayNextOff() {
        // Turns off playing the next video, so completion must close the player at once.
        DialogUtils.getPreferences(app).edit().putBoolean("play_next_video", false).apply()
        val player = open(2, 0)
        player.awaitPlaying("300")

        val view = player.player()
        val t = SystemClock.uptimeMillis()
        // A drag at x = 20, near the left edge, from y = 600 up to y = 450: 150 pixels over 30 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 600f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 20f, 450f, 0))
        // The indicator shows while the drag is under way and is gone once the finger lifts.
        assertEquals(View.VISIBLE, player.find<View>(R.id.brightnessIndicator).visibility)
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 20f, 450f, 0))
        assertEquals(View.GONE, player.find<View>(R.id.brightnessIndicator).visibility)
        // The asserted result of that drag is 0.5 / 30, about 0.0167, within 0.001.
        assertEquals(0.5f / 30, player.window.attributes.screenBrightness, 0.001f)

        // The rotate button requests landscape orientation.
        player.topButton(2).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.requestedOrientation)

        player.video().onCompletionListener.onCompletion(null)
        waitFor("player closed") { player.isFinishing }
        // The player stayed on 300 while closing, so the list did not advance.
        assertEquals(lockerFile("300").path, player.video().videoPath)

        // A second player, opened at the last video; its back button, at top-bar index 0, finishes
        // it.
        val other = open(2, 1)
        other.topButton(0).performClick()
        assertTrue(other.isFinishing)

        // Opened again without its list, as after the process was restarted: it closes.
        SelectedFiles.setFileList(null)
        // With no list and no extras, the activity finishes during setup.
        assertTrue(start(VideoPlayerActivity::class.java).isFinishing)
    }
}
