package kk.gallery

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import app.storage.LockedFileBean
import app.storage.LockedFileDatabase
import app.storage.SelectedFiles
import app.ui.DialogUtils
import com.theartofdev.edmodo.cropper.CropImageView
import kk.gallery.lockerkit.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J11 image viewer, J12 slideshow and J14 cropper, each opened the way the screen before opens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ImageViewerTest {
    private val app = ApplicationProvider.getApplicationContext<MyApp>()

    @After
    fun closeDatabase() = LockedFileDatabase.getDatabase(app).close()

    /** As LockedGridViewActivity.openItem: the folder's list through SelectedFiles, "position", "all_folders". */
    private fun openViewer(files: List<LockedFileBean>, position: Int, folders: List<String>): ImageViewerActivity {
        SelectedFiles.setFileList(ArrayList(files))
        val i = Intent(app, ImageViewerActivity::class.java).putExtra("position", position)
            .putStringArrayListExtra("all_folders", ArrayList(folders))
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, i).setup().get()
        waitFor("pages") { viewer.pager().adapter?.itemCount == files.size }
        return viewer
    }

    private fun ImageViewerActivity.pager() = find<ViewPager2>(R.id.viewPager)

    private fun ImageViewerActivity.page(position: Int): View? =
        (pager().getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)?.itemView

    @Test
    fun viewerPagesSharesMovesTrashesAndUnlocksUntilTheLastImageCloses() {
        grantAllFilesAccess(app)
        val files = listOf(lockFile(app, "100", "Trip", "a.png"), lockFile(app, "101", "Trip", "b.gif"), lockFile(app, "102", "Trip", "c.png"))
        val viewer = openViewer(files, 0, listOf("Trip", "Beach"))

        viewer.pager().currentItem = 1
        waitFor("gif page") { viewer.page(1)?.find<View>(R.id.imageGif)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, viewer.page(1)!!.find<View>(R.id.imagePhoto).visibility)

        viewer.find<View>(R.id.moveOutside).performClick()
        waitFor("share sheet") { nextStarted(viewer)?.action == Intent.ACTION_CHOOSER }
        assertTrue(File(lockerFile("share"), "b.gif").exists())

        viewer.find<View>(R.id.moveLockFiles).performClick()
        awaitDialog().clickItem(1)
        waitFor("moved") { viewer.pager().adapter!!.itemCount == 2 }
        assertEquals(listOf("101"), lockedIds(app, "Beach"))
        assertEquals(1235, shadowOf(viewer).resultCode)

        // Now on c.png: trash it (trash is on by default), then unlock a.png, the last image.
        viewer.find<View>(R.id.delete).performClick()
        awaitDialog().clickPositive()
        waitFor("trashed") { viewer.pager().adapter!!.itemCount == 1 }
        assertEquals(listOf("102"), LockedFileDatabase.getTrashFiles(app).map { it.fileId })
        assertTrue(lockerFile("102").exists())

        viewer.find<View>(R.id.moveVault).performClick()
        awaitDialog().clickPositive()
        waitFor("viewer closed", stepMs = 200) { viewer.isFinishing }
        assertEquals(listOf<String>(), lockedIds(app, "Trip"))
        assertTrue(File(lockerFile("100").parentFile!!.parentFile, "UnLocked_files/Trip/a.png").exists())
    }

    @Test
    fun trashOffDeletesTheShownImage() {
        grantAllFilesAccess(app)
        DialogUtils.getPreferences(app).edit().putBoolean("trash_enabled", false).apply()
        val viewer = openViewer(listOf(lockFile(app, "100", "Trip")), 0, listOf("Trip"))
        viewer.find<View>(R.id.delete).performClick()
        awaitDialog().clickPositive()
        waitFor("viewer closed", stepMs = 200) { viewer.isFinishing }
        assertFalse(lockerFile("100").exists())
        assertTrue(LockedFileDatabase.getTrashFiles(app).isEmpty() && lockedIds(app, "Trip").isEmpty())
    }

    private fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20f, 20f, 0))
    }

    @Test
    fun slideshowAdvancesAtTheSavedIntervalPausesOnTapAndEnds() {
        val files = listOf(lockFile(app, "100", "Trip"), lockFile(app, "101", "Trip"), lockFile(app, "102", "Trip"))
        DialogUtils.getPreferences(app).edit().putString("slideshow", "10").apply()
        val viewer = openViewer(files, 0, listOf("Trip"))
        viewer.pager().currentItem = 1
        shadowOf(viewer).clickMenuItem(R.id.action_play)
        val start = shadowOf(viewer).peekNextStartedActivity()
        var show = startNext(viewer, SlideshowActivity::class.java)
        assertEquals(1, start.getIntExtra("position", -1))
        // Images 2 and 3 at 10 s each (not the default 2 s), then the end.
        advance(15_000)
        assertFalse(show.isFinishing)
        advance(8_000)
        assertTrue(show.isFinishing)
        assertEquals(app.getString(R.string.slideshow_completed), ShadowToast.getTextOfLatestToast())

        SelectedFiles.setFileList(ArrayList(files))
        show = Robolectric.buildActivity(SlideshowActivity::class.java, start).setup().get()
        tap(show.find<View>(R.id.imageview1))
        advance(22_000)
        assertFalse(show.isFinishing)
        show.find<View>(R.id.intervalButton).performClick()
        awaitDialog().clickItem(3)
        assertEquals("5 sec", show.find<TextView>(R.id.intervalText).text)
        assertEquals("5", DialogUtils.getPreferences(app).getString("slideshow", ""))
        show.find<View>(R.id.playButton).performClick()
        advance(8000)
        assertFalse(show.isFinishing)
        advance(4000)
        assertTrue(show.isFinishing)
    }

    @Test
    fun editCropsTheImageIntoCroppedImages() {
        val viewer = openViewer(listOf(lockFile(app, "100", "Trip")), 0, listOf("Trip"))
        shadowOf(viewer).clickMenuItem(R.id.action_edit)
        var edit: Intent? = null
        waitFor("cropper") { nextStarted(viewer)?.also { edit = it } != null }
        val cropper = Robolectric.buildActivity(CropperActivity::class.java, edit).setup().get()
        val crop = cropper.find<CropImageView>(R.id.cropImageView)
        waitFor("image shown") {
            val b = Bitmap.createBitmap(crop.width.coerceAtLeast(1), crop.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            crop.draw(Canvas(b))
            Color.blue(b.getPixel(b.width / 2, b.height / 2)) > 200
        }
        shadowOf(cropper).clickMenuItem(R.id.crop)
        awaitDialog().clickPositive()
        assertTrue(cropper.isFinishing)
        val name = edit!!.getStringExtra("crop_file_name")!!
        assertEquals(File(edit!!.getStringExtra("outputPath")!!), lockerFile(name))
        val jpeg = lockerFile(name).readBytes()
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width > 0)
        assertEquals(listOf(name), lockedIds(app, "Cropped images"))
    }
}
