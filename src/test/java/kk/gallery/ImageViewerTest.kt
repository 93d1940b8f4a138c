/*
 * Drives the image viewer, slideshow and cropper under Robolectric with native graphics on a
 * 360x640 dp xhdpi screen. Each test locks files first, then starts the screen with the extras the
 * screen before it sends. openViewer passes the file list through SelectedFiles before the start
 * and waits until there is one page per file. Later steps wait on visible results such as page
 * counts, database rows, files on disk or the finishing flag, except in the slideshow test, whose
 * timing is checked by idling the clock.
 */
package kk.gallery

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.storage.LockedFileBean
import app.storage.LockedFileDatabase
import app.storage.SelectedFiles
import app.ui.DialogUtils
import kk.gallery.lockerkit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import utils.AppLogger
import java.io.File

/** Image viewer, slideshow and cropper, each opened the way the screen before opens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ImageViewerTest {
    @get:Rule val db = ClosesDatabase()

    /** As LockedGridViewActivity.openItem: the folder's list through SelectedFiles, "position", "all_folders". */
    private fun openViewer(files: List<LockedFileBean>, position: Int, folders: List<String>): ImageViewerActivity {
        // The viewer takes its pages from SelectedFiles, not from the intent, so the list must be
        // set before the start.
        SelectedFiles.setFileList(ArrayList(files))
        val i = Intent(app, ImageViewerActivity::class.java).putExtra("position", position)
            .putStringArrayListExtra("all_folders", ArrayList(folders))
        val viewer = start(ImageViewerActivity::class.java, i)
        // The adapter can be null or short until the list is read; waiting for files.size pages
        // means every page exists before the test swipes or presses.
        waitFor("pages") { viewer.pager().adapter?.itemCount == files.size }
        return viewer
    }

    private fun ImageViewerActivity.pager() = find<ViewPager2>(R.id.viewPager)

    /**
     * ViewPager2 keeps its pages in an inner RecyclerView at child 0, and the holder is null while
     * that page is not laid out.
     */
    private fun ImageViewerActivity.page(position: Int): View? =
        (pager().getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)?.itemView

    @Test
    fun viewerPagesSharesMovesTrashesAndUnlocksUntilTheLastImageCloses() {
        grantAllFilesAccess()
        // Positions 0, 1 and 2 hold ids 100, 101 and 102, and b.gif on page 1 takes the GIF view.
        val files = listOf(lockFile("100", "Trip", "a.png"), lockFile("101", "Trip", "b.gif"), lockFile("102", "Trip", "c.png"))
        val viewer = openViewer(files, 0, listOf("Trip", "Beach"))
        // The page shows the blue image: its middle is drawn blue once the subsampling view has read the file.
        val screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        // At xhdpi (2x), 360x640 dp is 720x1280 px, so this bitmap holds the whole window and
        // (360, 640) is its middle; the loop redraws until that pixel is blue.
        waitFor("the image drawn") { viewer.window.decorView.draw(Canvas(screen)); screen.getPixel(360, 640) == Color.BLUE }

        viewer.pager().currentItem = 1
        waitFor("gif page") { viewer.page(1)?.find<View>(R.id.imageGif)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, viewer.page(1)!!.find<View>(R.id.imagePhoto).visibility)

        // Share opens a chooser and copies the current file, b.gif, into the locker's share
        // folder.
        viewer.find<View>(R.id.moveOutside).performClick()
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(viewer).action)
        assertTrue(File(lockerFile("share"), "b.gif").exists())

        viewer.find<View>(R.id.moveLockFiles).performClick()
        // Item 1 moves b.gif (id 101) to Beach, so the pager drops to 3 - 1 = 2 pages and the
        // viewer's result becomes 1235.
        dialog().clickItem(1)
        waitFor("moved") { viewer.pager().adapter!!.itemCount == 2 }
        assertEquals(listOf("101"), lockedIds("Beach"))
        assertEquals(1235, shadowOf(viewer).resultCode)

        // Now on c.png: delete it (the recycle bin is on by default), then unlock a.png, the last image.
        viewer.button("Delete").performClick()
        viewer.confirmWhileAFrameIsDue(dialog("Delete 1 selected file(s)?"), "trashed") { viewer.pager().adapter!!.itemCount == 1 }
        // With the trash on, id 102 is listed in the trash and its locker file stays on disk.
        assertEquals(listOf("102"), LockedFileDatabase.getTrashFiles(app).map { it.fileId })
        assertTrue(lockerFile("102").exists())
        noDialogLeft()

        viewer.button("Unlock").performClick()
        viewer.confirmWhileAFrameIsDue(dialog("Unlock 1 selected file(s)?"), "viewer closed") { viewer.isFinishing }
        assertEquals(listOf<String>(), lockedIds("Trip"))
        assertFalse(lockerFile("100").exists())
        // The unlocked copy goes to UnLocked_files/<folder>/<name>, two levels above the locked
        // file.
        assertTrue(File(lockerFile("100").parentFile!!.parentFile, "UnLocked_files/Trip/a.png").exists())
        noDialogLeft()
    }

    /**
     * Confirms while a layout is due (as while the pager settles): that frame, which waits for the
     * clock, holds back the show of the "Processing" dialog, and the clock stands still until [done].
     */
    private fun ImageViewerActivity.confirmWhileAFrameIsDue(confirm: AlertDialog, what: String, done: () -> Boolean) {
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // While paused the choreographer runs no frames, and requestLayout makes one due, so a
        // frame stays pending for the whole wait.
        ShadowChoreographer.setPaused(true)
        window.decorView.requestLayout()
        // The deadline uses the wall clock because the paused Robolectric clock does not move.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // The 20 ms sleep gives work on other threads time to run; idle() then runs what they
            // posted to the main looper.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        ShadowChoreographer.setPaused(false)
    }

    /** The "Processing" dialog closes even when the work ends before its show has run. */
    private fun noDialogLeft() {
        // One second of idle lets a show or dismiss posted at the end of the work run first;
        // dialogs already dismissed are filtered out.
        idle(1000)
        assertEquals(listOf<Dialog>(), ShadowDialog.getShownDialogs().filter { it.isShowing })
    }

    @Test
    fun trashOffDeletesTheShownImage() {
        grantAllFilesAccess()
        DialogUtils.getPreferences(app).edit().putBoolean("trash_enabled", false).apply()
        val viewer = openViewer(listOf(lockFile("100", "Trip")), 0, listOf("Trip"))
        viewer.button("Delete").performClick()
        dialog().press()
        waitFor("viewer closed") { viewer.isFinishing }
        assertFalse(lockerFile("100").exists())
        assertTrue(LockedFileDatabase.getTrashFiles(app).isEmpty() && lockedIds("Trip").isEmpty())
    }

    /**
     * The down and the up are at (20, 20), share one down time and are 50 ms apart, so they make a
     * tap rather than a long press.
     */
    private fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20f, 20f, 0))
    }

    @Test
    fun slideshowAdvancesAtTheSavedIntervalPausesOnTapAndEnds() {
        val files = listOf(lockFile("100", "Trip"), lockFile("101", "Trip"), lockFile("102", "Trip"))
        // The interval is saved as a string of seconds.
        DialogUtils.getPreferences(app).edit().putString("slideshow", "10").apply()
        val viewer = openViewer(files, 0, listOf("Trip"))
        viewer.pager().currentItem = 1
        shadowOf(viewer).clickMenuItem(R.id.action_play)
        // Peeking leaves the intent queued for follow, and the same intent starts the later runs.
        val play = shadowOf(viewer).peekNextStartedActivity()
        var show = follow(viewer, SlideshowActivity::class.java)
        assertEquals(1, play.getIntExtra("position", -1))
        // Images 2 and 3 at 10 s each (not the default 2 s), then the end.
        idle(15_000)
        // Starting at image 2 with 10 s each, image 3 shows at 10 s and is still up at 15 s; by 23
        // s (past 10 + 10 = 20) the show has ended with its toast.
        assertFalse(show.isFinishing)
        idle(8_000)
        assertTrue(show.isFinishing)
        assertEquals(app.getString(R.string.slideshow_completed), ShadowToast.getTextOfLatestToast())

        SelectedFiles.setFileList(ArrayList(files))
        show = start(SlideshowActivity::class.java, play)
        tap(show.find<View>(R.id.imageview1))
        // Paused by the tap, it stays open through 22 s, more than two 10 s intervals.
        idle(22_000)
        assertFalse(show.isFinishing)
        show.find<View>(R.id.intervalButton).performClick()
        // Item 3 of the interval list is 5 seconds; it shows at once and is saved as "5".
        dialog().clickItem(3)
        assertEquals("5 sec", show.find<TextView>(R.id.intervalText).text)
        assertEquals("5", DialogUtils.getPreferences(app).getString("slideshow", ""))
        show.find<View>(R.id.playButton).performClick()
        // Resumed on image 2 at 5 s each, it is running at 8 s and has ended by 12 s (5 + 5 = 10).
        idle(8000)
        assertFalse(show.isFinishing)
        idle(4000)
        assertTrue(show.isFinishing)

        // Left for a moment at the second image: back on it, the third shows and the slideshow ends 5 s later.
        startApp()
        SelectedFiles.setFileList(ArrayList(files))
        // The controller is built by hand so that pause, stop, restart and resume can be driven.
        val back = Robolectric.buildActivity(SlideshowActivity::class.java, play).setup()
        idle(1000)
        back.pause().stop()
        idle(1000)
        back.restart().resume()
        idle(6000)
        assertTrue(back.get().isFinishing)
    }

    @Test
    fun editCropsTheImageIntoCroppedImages() {
        val viewer = openViewer(listOf(lockFile("100", "Trip")), 0, listOf("Trip"))
        // Edit sends crop_file_name and outputPath; the cropper is then started from that same
        // intent.
        shadowOf(viewer).clickMenuItem(R.id.action_edit)
        val edit = nextStarted(viewer)
        AppLogger.logEnable(true) // the cropper's only signal that its image loaded is its log line
        val cropper = start(CropperActivity::class.java, edit)
        // The crop menu is pressed only after this log line appears.
        waitFor("image loaded") { ShadowLog.getLogsForTag("GalleryLocker").any { it.msg == "Image uri loaded" } }
        shadowOf(cropper).clickMenuItem(R.id.crop)
        dialog().press()
        assertTrue(cropper.isFinishing)
        val name = edit.getStringExtra("crop_file_name")!!
        // The crop is written straight to the locker file of its new id, which then decodes as an
        // image and is the only file in Cropped images.
        assertEquals(File(edit.getStringExtra("outputPath")!!), lockerFile(name))
        val jpeg = lockerFile(name).readBytes()
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width > 0)
        assertEquals(listOf(name), lockedIds("Cropped images"))
    }
}
