/*
 * Feeds share intents to OutsideLockerActivity and checks what it locks. Setup registers MediaRows
 * under the "media" authority so the tests' content URIs resolve, and grants all-files access. The
 * accepted case shares a media-store image row and a plain file URI together, confirms, and
 * expects both moved into the locker under "From gallery". The refusal case sends three single
 * shares; each must show its message and close without locking anything.
 */
package kk.gallery

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.core.content.contentValuesOf
import app.storage.LockedFileDatabase
import kk.gallery.lockerkit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Images and videos shared from other apps are locked into "From gallery"; refusals say why. */
@RunWith(RobolectricTestRunner::class)
class SharedInTest {
    private val root = Environment.getExternalStorageDirectory()

    @get:Rule val db = ClosesDatabase()

    @Before
    fun setUp() {
        startApp()
        Robolectric.setupContentProvider(MediaRows::class.java, "media")
        grantAllFilesAccess()
    }

    /**
     * Each created file holds its own relative path as text, which later proves that the locked
     * copy kept its bytes.
     */
    private fun file(dir: File, path: String) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(path) }

    private fun share(intent: Intent) = start(OutsideLockerActivity::class.java, intent)

    @Test
    fun sharedImageAndVideoAreLockedIntoFromGallery() {
        val photo = file(root, "Download/a.jpg")
        val video = file(root, "Movies/v.mp4")
        // The image is shared by content URI, and its DATA column is what points at the real file.
        val photoUri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValuesOf(MediaColumns.DATA to photo.path, MediaColumns.DISPLAY_NAME to "a.jpg"))!!
        val screen = share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(photoUri, Uri.fromFile(video))))
        // The confirmation counts both streams: one image and one video.
        dialog(app.getString(R.string.confirm_lock_mesage, 2)).press()
        waitFor("locking") { screen.isFinishing }
        assertEquals(app.getString(R.string.files_locked), ShadowToast.getTextOfLatestToast())

        val images = LockedFileDatabase.getLockedFiles(app, true, "From gallery", false)
        val videos = LockedFileDatabase.getLockedFiles(app, false, "From gallery", false)
        assertEquals(listOf("a.jpg"), images.map { it.fileName })
        assertEquals(listOf("v.mp4"), videos.map { it.fileName })
        // The locked file under its new id still reads "Download/a.jpg", so the content moved
        // unchanged.
        assertEquals("Download/a.jpg", lockerFile(images[0].fileId).readText())
        assertTrue(lockerFile(videos[0].fileId).exists())
        // Locking removes the originals from shared storage.
        assertFalse(photo.exists() || video.exists())
    }

    @Test
    fun refusalsShowTheirMessages() {
        // Maps each shared URI to the message it must produce. A file inside the app's own data
        // dir and a text file both count as no image or video. A content row without a path gives
        // path_unavailable.
        val refusals = mapOf(
            Uri.fromFile(file(File(app.applicationInfo.dataDir), "files/own.jpg")) to R.string.no_im_vid_selected,
            Uri.fromFile(file(root, "Download/notes.txt")) to R.string.no_im_vid_selected,
            Uri.parse("content://media/external/docs/media/1") to R.string.path_unavailable,
        )
        // Adds a row with a display name but no DATA column, which is the row the third URI refers
        // to.
        app.contentResolver.insert(Uri.parse("content://media/external/docs/media"), contentValuesOf(MediaColumns.DISPLAY_NAME to "x.jpg"))
        for ((uri, text) in refusals) {
            val screen = share(Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri))
            dialog(app.getString(text)).press()
            // Each refusal must close its screen before the next share starts.
            waitFor("close") { screen.isFinishing }
        }
        assertTrue(LockedFileDatabase.getLockedFiles(app, true, "From gallery", false).isEmpty())
        // The app's own file stays where it was.
        assertTrue(File(app.applicationInfo.dataDir, "files/own.jpg").exists())
    }
}
