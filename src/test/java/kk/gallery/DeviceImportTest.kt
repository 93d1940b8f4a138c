/*
 * Robolectric tests of bringing device media into a locked folder. A content provider registered
 * under the media authority answers the MediaStore queries. Each of its rows points at a real file
 * under external storage whose text is its own name, so a locker file can be matched to its source
 * by reading it. The first test walks from the locked grid through the folder list, the device
 * grid and the lock dialog, then passes the result codes back. The second checks bucket order and
 * the refusal when nothing is selected.
 */
package kk.gallery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.widget.TextView
import androidx.core.content.contentValuesOf
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Import from the device gallery (DeviceListActivity -> DeviceGridViewActivity). */
@RunWith(RobolectricTestRunner::class)
class DeviceImportTest {
    private val root = Environment.getExternalStorageDirectory()

    @get:Rule val db = ClosesDatabase()

    @Before
    fun setUp() {
        startApp()
        // MediaStore URIs use the media authority, so the app's queries reach the MediaRows rows
        // that media inserts.
        Robolectric.setupContentProvider(MediaRows::class.java, "media")
        grantAllFilesAccess()
    }

    private fun media(table: Uri, file: File, bucket: Int, bucketName: String, modified: Long): File {
        // The file's content is its own name, which later shows which source a locker file came
        // from.
        file.apply { parentFile!!.mkdirs(); writeText(name) }
        app.contentResolver.insert(table, contentValuesOf(MediaColumns.DATA to file.path, MediaColumns.DISPLAY_NAME to file.name,
            MediaColumns.BUCKET_ID to bucket, MediaColumns.BUCKET_DISPLAY_NAME to bucketName, MediaColumns.DATE_MODIFIED to modified))
        return file
    }

    /**
     * Waits for the first bound rows and reads only the children the list has attached.
     */
    private fun titles(list: Activity): List<String> {
        val rv = list.find<RecyclerView>(R.id.recyclerView)
        waitFor("folders") { rv.childCount > 0 }
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.folderNameDisplay)!!.text.toString() }
    }

    @Test
    fun selectedDeviceFilesAreLockedIntoTheFolderAndTheGridReloads() {
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val photo = media(images, File(root, "DCIM/Camera/a.jpg"), 7, "Camera", 300)
        val second = media(images, File(root, "DCIM/Camera/c.jpg"), 7, "Camera", 250)
        media(images, File(root, "Pictures/Pets/b.jpg"), 3, "Pets", 200)
        val grid = start(LockedGridViewActivity::class.java,
            Intent(app, LockedGridViewActivity::class.java).putExtra("folder_name", "Trips").putExtra("is_image", true))
        grid.find<View>(R.id.fabAdd).performClick()
        val toList = shadowOf(grid).nextStartedActivityForResult
        val list = start(DeviceListActivity::class.java, toList.intent)
        // Two images share bucket 7, so they form one Camera folder counted as 2. Camera's newest
        // date, 300, puts it before Pets at 200.
        assertEquals(listOf("Camera (2)", "Pets (1)"), titles(list))

        list.find<RecyclerView>(R.id.recyclerView).getChildAt(0).find<View>(R.id.imageview1).performClick()
        val toGrid = shadowOf(list).nextStartedActivityForResult
        val device = start(DeviceGridViewActivity::class.java, toGrid.intent)
        val cells = device.find<RecyclerView>(R.id.recyclerView)
        waitFor("cells") { cells.childCount == 2 }
        // Tapping a cell selects it; picking both cells makes the lock dialog's count 2.
        cells.getChildAt(0).performClick()
        cells.getChildAt(1).performClick()
        device.find<View>(R.id.lockBut).performClick()
        dialog(app.getString(R.string.you_are_selected_file_do_you_want_to_lock, 2)).press()
        waitFor("locking") { device.isFinishing }
        // The device grid finishes with result code 1111 once locking ends.
        assertEquals(1111, shadowOf(device).resultCode)

        val rows = LockedFileDatabase.getLockedFiles(app, true, "Trips", false)
        // Both rows land in Trips, the folder the grid was opened for. Each locker file holds its
        // source's text, while the sources are gone.
        assertEquals(listOf("a.jpg", "c.jpg"), rows.map { it.fileName })
        assertEquals("a.jpg", lockerFile(rows[0].fileId).readText())
        assertEquals("c.jpg", lockerFile(rows[1].fileId).readText())
        assertFalse(photo.exists() || second.exists())

        // Result 1111 passed back to the folder list finishes it too. The grid then reloads even
        // though the list's result to it is RESULT_CANCELED.
        shadowOf(list).receiveResult(toGrid.intent, 1111, Intent())
        assertTrue(list.isFinishing)
        shadowOf(grid).receiveResult(toList.intent, Activity.RESULT_CANCELED, null)
        val locked = grid.find<RecyclerView>(R.id.recyclerView)
        waitFor("reload") { locked.adapter!!.itemCount == 2 }
    }

    @Test
    fun foldersAreBucketsNewestFirstAndNothingSelectedIsRefused() {
        val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        media(videos, File(root, "DCIM/Camera/1.mp4"), 7, "Camera", 400)
        media(videos, File(root, "Movies/Old/2.mp4"), 9, "Old", 100)
        media(videos, File(root, "Download/3.mp4"), 3, "Download", 300)
        media(videos, File(root, "DCIM/Camera/4.mp4"), 7, "Camera", 200)
        val list = start(DeviceListActivity::class.java,
            Intent(app, DeviceListActivity::class.java).putExtra("folder_name", "Trips").putExtra("is_image", false))
        // Buckets sort by their newest file: Camera 400, Download 300, Old 100. Camera's two
        // videos, dated 400 and 200, count as 2.
        assertEquals(listOf("Camera (2)", "Download (1)", "Old (1)"), titles(list))

        list.find<RecyclerView>(R.id.recyclerView).getChildAt(0).find<View>(R.id.imageview1).performClick()
        val device = follow(list, DeviceGridViewActivity::class.java)
        device.find<View>(R.id.lockBut).performClick()
        // Pressing lock with nothing selected only shows a toast, and the screen stays open.
        assertEquals(app.getString(R.string.kindly_pick_some_files_to_process), ShadowToast.getTextOfLatestToast())
        assertFalse(device.isFinishing)
    }
}
