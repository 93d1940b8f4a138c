/*
 * Checks LockedGridViewActivity: reaching it from the gallery's folder list, opening the viewer
 * from a cell and reloading on result 1235. It also covers the camera, move, share, rename,
 * selection, delete and unlock actions. Each test locks files into named folders, opens the grid
 * with folder_name, is_image and all_folders, and waits on the adapter or the laid-out cells,
 * because rows load after the start. Results are read back from the locked folder lists, the trash
 * list and the files on disk. The grid lists higher ids first, so with ids 100 and 101, cell 0 is
 * 101.
 */
package kk.gallery

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.gallery.folder.FolderFragment
import app.storage.LockedFileDatabase
import app.storage.SelectedFiles
import app.ui.DialogUtils
import kk.gallery.lockerkit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The locked folder grid, opened from the gallery's folder list. */
@RunWith(RobolectricTestRunner::class)
class LockedGridViewTest {
    @get:Rule val db = ClosesDatabase()

    @Before
    fun noFirstTimeDialog() = DialogUtils.getPreferences(app).edit().putBoolean("do_not_lose_files_dialog_showed", true).apply()

    private fun openGrid(folder: String, folders: List<String>): LockedGridViewActivity {
        val i = Intent(app, LockedGridViewActivity::class.java).putExtra("is_image", true).putExtra("folder_name", folder)
            .putStringArrayListExtra("all_folders", ArrayList(folders))
        return start(LockedGridViewActivity::class.java, i)
    }

    private fun LockedGridViewActivity.cell(position: Int): View {
        // A cell exists only once the RecyclerView has bound its holder, so the wait comes before
        // the lookup.
        waitFor("cell $position") { binding.recyclerView.findViewHolderForAdapterPosition(position) != null }
        return binding.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun folderOpensFromGalleryItsFilesOpenInViewerAndResult1235Reloads() {
        lockFile("100", "Trip"); lockFile("101", "Trip"); lockFile("200", "Beach")
        val gallery = launchGallery()
        // The folder list belongs to the gallery's FolderFragment; with Trip and Beach locked it
        // has two cells, and Trip's cell is picked by its name, not by its position.
        val folders = gallery.supportFragmentManager.fragments.first { it is FolderFragment }.requireView()
            .find<RecyclerView>(R.id.recyclerView)
        waitFor("folder cells") { folders.childCount == 2 }
        (0 until 2).map { folders.getChildAt(it) }.first { it.find<TextView>(R.id.nameText).text == "Trip" }
            .find<View>(R.id.imageview1).performClick()

        val grid = follow(gallery, LockedGridViewActivity::class.java)
        waitFor("grid cells") { grid.binding.recyclerView.childCount == 2 }
        assertEquals("Trip", grid.supportActionBar!!.title)
        grid.cell(1).performClick()
        val viewer = nextStarted(grid)
        assertEquals(ImageViewerActivity::class.java.name, viewer.component!!.className)
        // Cell 1 passes position 1, and SelectedFiles carries the grid's order (101, then 100), so
        // that position is file 100.
        assertEquals(1, viewer.getIntExtra("position", -1))
        assertEquals(setOf("Trip", "Beach"), viewer.getStringArrayListExtra("all_folders")!!.toSet())
        assertEquals(listOf("101", "100"), SelectedFiles.fileList!!.map { it.fileId })

        lockFile("102", "Trip")
        // The 1235 result makes the grid load its folder again, now with 3 rows including 102.
        shadowOf(grid).receiveResult(viewer, 1235, null)
        waitFor("reload") { grid.adapter.itemCount == 3 }

        // The add button opens DeviceListActivity for this folder with is_image set.
        grid.binding.fabAdd.performClick()
        val add = nextStarted(grid)
        assertEquals(DeviceListActivity::class.java.name, add.component!!.className)
        assertEquals("Trip", add.getStringExtra("folder_name"))
        assertTrue(add.getBooleanExtra("is_image", false))
    }

    @Test
    fun captureMoveShareAndRename() {
        lockFile("100", "Trip"); lockFile("101", "Trip")
        val grid = openGrid("Trip", listOf("Trip", "Beach"))
        waitFor("grid") { grid.adapter.itemCount == 2 }

        // Once the camera permission is granted, the button goes straight to the capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        grid.binding.fabCamera.performClick()
        val capture = nextStarted(grid)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // RESULT_OK with no data adds one row whose file name is its id plus ".jpg".
        shadowOf(grid).receiveResult(capture, Activity.RESULT_OK, null)
        waitFor("captured row") { grid.adapter.itemCount == 3 }
        assertEquals(1, grid.allImages.count { it.fileName == it.fileId + ".jpg" })

        grid.cell(0).performLongClick()
        grid.binding.move.performClick()
        // Item 0 of the folder choice moves the long-clicked file to Beach, leaving 2 rows.
        dialog().clickItem(0)
        waitFor("moved") { grid.adapter.itemCount == 2 }
        assertEquals(1, lockedIds("Beach").size)

        grid.cell(0).performLongClick()
        val shared = grid.allImages[0]
        grid.binding.share.performClick()
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(grid).action)
        // Share copies the selected file under its own name into the locker's share folder.
        assertTrue(File(lockerFile("share"), shared.fileName).exists())

        shadowOf(grid).clickMenuItem(R.id.grid_rename)
        val rename = dialog()
        // The typed name renames the folder: the title changes, both files are listed under
        // Holiday, and the result is set to 1235.
        rename.findViewById<TextView>(R.id.editText)!!.text = "Holiday"
        rename.press()
        waitFor("renamed") { grid.supportActionBar!!.title == "Holiday" }
        assertEquals(2, lockedIds("Holiday").size)
        assertEquals(1235, shadowOf(grid).resultCode)
    }

    @Test
    fun selectionAndSelectAllToggle() {
        lockFile("100", "Trip"); lockFile("101", "Trip"); lockFile("102", "Trip")
        val grid = openGrid("Trip", listOf("Trip"))
        waitFor("grid") { grid.binding.recyclerView.childCount == 3 }
        grid.cell(0).performLongClick()
        // In selection mode a plain click toggles a cell: cells 0 and 2 give 2 selected, then
        // clicking 0 again leaves only cell 2, id 100.
        grid.cell(2).performClick()
        assertEquals(2, grid.selectedImages.size)
        assertEquals(View.VISIBLE, grid.binding.bottomLayout.visibility)
        grid.cell(0).performClick()
        assertEquals(listOf("100"), grid.selectedImages.map { it.fileId })

        // Select all toggles: the first press selects all 3, the second clears them and hides the
        // bottom bar.
        shadowOf(grid).clickMenuItem(R.id.grid_select_all)
        waitFor("all selected") { grid.selectedImages.size == 3 }
        assertTrue(grid.allImages.all { it.isSelected })
        shadowOf(grid).clickMenuItem(R.id.grid_select_all)
        waitFor("none selected") { grid.selectedImages.isEmpty() }
        assertFalse(grid.allImages.any { it.isSelected })
        assertEquals(View.GONE, grid.binding.bottomLayout.visibility)

        // Back with a selection clears it and stays; back without one leaves.
        grid.cell(1).performLongClick()
        grid.onBackPressedDispatcher.onBackPressed()
        assertTrue(grid.selectedImages.isEmpty() && !grid.isFinishing)
        grid.onBackPressedDispatcher.onBackPressed()
        assertTrue(grid.isFinishing)
    }

    /**
     * Deletes cell 0, the higher id, and waits for one row to remain.
     */
    private fun deleteFirst(grid: LockedGridViewActivity) {
        grid.cell(0).performLongClick()
        grid.binding.delete.performClick()
        dialog().press()
        waitFor("deleted") { grid.adapter.itemCount == 1 }
    }

    @Test
    fun deleteGoesToTrashOnlyWhenTrashIsOn() {
        grantAllFilesAccess()
        lockFile("100", "Trip"); lockFile("101", "Trip")
        // The trash is on by default, so 101 goes to the trash and its file stays on disk.
        deleteFirst(openGrid("Trip", listOf("Trip")))
        assertEquals(listOf("101"), LockedFileDatabase.getTrashFiles(app).map { it.fileId })
        assertTrue(lockerFile("101").exists())

        lockFile("200", "Pets"); lockFile("201", "Pets")
        DialogUtils.getPreferences(app).edit().putBoolean("trash_enabled", false).apply()
        // With the trash off, 201 leaves both the disk and Pets, and the trash still lists only
        // 101.
        deleteFirst(openGrid("Pets", listOf("Pets")))
        assertEquals(listOf("101"), LockedFileDatabase.getTrashFiles(app).map { it.fileId })
        assertFalse(lockerFile("201").exists())
        assertEquals(listOf("200"), lockedIds("Pets"))
    }

    @Test
    fun unlockKeepsAFileLockedWhenItsMoveFails() {
        grantAllFilesAccess()
        lockFile("100", "Trip", "a.png"); lockFile("101", "Trip", "b.png")
        val grid = openGrid("Trip", listOf("Trip"))
        waitFor("grid") { grid.adapter.itemCount == 2 }
        // Deleting 101's locker file after the grid has loaded makes its move out fail.
        lockerFile("101").delete()
        shadowOf(grid).clickMenuItem(R.id.grid_select_all)
        waitFor("all selected") { grid.selectedImages.size == 2 }
        grid.binding.unlock.performClick()
        dialog().press()
        waitFor("unlocked") { grid.adapter.itemCount == 1 }
        // Only 100 is unlocked; 101 stays locked in Trip.
        assertEquals(listOf("101"), lockedIds("Trip"))
        assertTrue(File(lockerFile("100").parentFile!!.parentFile, "UnLocked_files/Trip/a.png").exists())
    }
}
