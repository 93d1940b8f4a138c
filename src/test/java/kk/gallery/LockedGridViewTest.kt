package kk.gallery

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.gallery.folder.FolderFragment
import app.storage.LockedFileDatabase
import app.storage.SelectedFiles
import app.ui.DialogUtils
import databinding.DialogNameInputBinding
import kk.gallery.lockerkit.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J10: the locked folder grid, opened from the gallery's folder list. */
@RunWith(RobolectricTestRunner::class)
class LockedGridViewTest {
    private val app = ApplicationProvider.getApplicationContext<MyApp>()

    @Before
    fun noFirstTimeDialog() = DialogUtils.getPreferences(app).edit().putBoolean("do_not_lose_files_dialog_showed", true).apply()

    @After
    fun closeDatabase() = LockedFileDatabase.getDatabase(app).close()

    private fun openGrid(folder: String, folders: List<String>): LockedGridViewActivity {
        val i = Intent(app, LockedGridViewActivity::class.java).putExtra("is_image", true).putExtra("folder_name", folder)
            .putStringArrayListExtra("all_folders", ArrayList(folders))
        return Robolectric.buildActivity(LockedGridViewActivity::class.java, i).setup().get()
    }

    private fun LockedGridViewActivity.cell(position: Int): View {
        waitFor("cell $position") { binding.recyclerView.findViewHolderForAdapterPosition(position) != null }
        return binding.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun folderOpensFromGalleryItsFilesOpenInViewerAndResult1235Reloads() {
        lockFile(app, "100", "Trip"); lockFile(app, "101", "Trip"); lockFile(app, "200", "Beach")
        val gallery = Robolectric.buildActivity(LockedGalleryActivity::class.java).setup().get()
        val folders = gallery.supportFragmentManager.fragments.first { it is FolderFragment }.requireView()
            .find<RecyclerView>(R.id.recyclerView)
        waitFor("folder cells") { folders.childCount == 2 }
        (0 until 2).map { folders.getChildAt(it) }.first { it.find<TextView>(R.id.nameText).text == "Trip" }
            .find<View>(R.id.imageview1).performClick()

        val grid = startNext(gallery, LockedGridViewActivity::class.java)
        waitFor("grid cells") { grid.binding.recyclerView.childCount == 2 }
        assertEquals("Trip", grid.supportActionBar!!.title)
        grid.cell(1).performClick()
        val viewer = nextStarted(grid)!!
        assertEquals(ImageViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals(1, viewer.getIntExtra("position", -1))
        assertEquals(setOf("Trip", "Beach"), viewer.getStringArrayListExtra("all_folders")!!.toSet())
        assertEquals(listOf("101", "100"), SelectedFiles.fileList!!.map { it.fileId })

        lockFile(app, "102", "Trip")
        shadowOf(grid).receiveResult(viewer, 1235, null)
        waitFor("reload") { grid.adapter.itemCount == 3 }

        grid.binding.fabAdd.performClick()
        val add = nextStarted(grid)!!
        assertEquals(DeviceListActivity::class.java.name, add.component!!.className)
        assertEquals("Trip", add.getStringExtra("folder_name"))
        assertTrue(add.getBooleanExtra("is_image", false))
    }

    @Test
    fun captureMoveShareAndRename() {
        lockFile(app, "100", "Trip"); lockFile(app, "101", "Trip")
        val grid = openGrid("Trip", listOf("Trip", "Beach"))
        waitFor("grid") { grid.adapter.itemCount == 2 }

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        grid.binding.fabCamera.performClick()
        var capture: Intent? = null
        waitFor("camera") { nextStarted(grid)?.also { capture = it } != null }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture!!.action)
        shadowOf(grid).receiveResult(capture, Activity.RESULT_OK, null)
        waitFor("captured row") { grid.adapter.itemCount == 3 }
        assertEquals(1, grid.allImages.count { it.fileName == it.fileId + ".jpg" })

        grid.cell(0).performLongClick()
        grid.binding.move.performClick()
        awaitDialog().clickItem(0)
        waitFor("moved") { grid.adapter.itemCount == 2 }
        assertEquals(1, lockedIds(app, "Beach").size)

        grid.cell(0).performLongClick()
        val shared = grid.allImages[0]
        grid.binding.share.performClick()
        var chooser: Intent? = null
        waitFor("share sheet") { nextStarted(grid)?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        assertTrue(File(lockerFile("share"), shared.fileName).exists())

        shadowOf(grid).clickMenuItem(R.id.grid_rename)
        val rename = awaitDialog()
        rename.findViewById<TextView>(R.id.editText)!!.text = "Holiday"
        rename.clickPositive()
        waitFor("renamed") { grid.supportActionBar!!.title == "Holiday" }
        assertEquals(2, lockedIds(app, "Holiday").size)
        assertEquals(1235, shadowOf(grid).resultCode)
    }

    @Test
    fun selectionAndSelectAllToggle() {
        lockFile(app, "100", "Trip"); lockFile(app, "101", "Trip"); lockFile(app, "102", "Trip")
        val grid = openGrid("Trip", listOf("Trip"))
        waitFor("grid") { grid.binding.recyclerView.childCount == 3 }
        grid.cell(0).performLongClick()
        grid.cell(2).performClick()
        assertEquals(2, grid.selectedImages.size)
        assertEquals(View.VISIBLE, grid.binding.bottomLayout.visibility)
        grid.cell(0).performClick()
        assertEquals(listOf("100"), grid.selectedImages.map { it.fileId })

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

    private fun deleteFirst(grid: LockedGridViewActivity) {
        grid.cell(0).performLongClick()
        grid.binding.delete.performClick()
        awaitDialog().clickPositive()
        waitFor("deleted", stepMs = 200) { grid.adapter.itemCount == 1 }
    }

    @Test
    fun deleteGoesToTrashOnlyWhenTrashIsOn() {
        grantAllFilesAccess(app)
        lockFile(app, "100", "Trip"); lockFile(app, "101", "Trip")
        deleteFirst(openGrid("Trip", listOf("Trip")))
        assertEquals(listOf("101"), LockedFileDatabase.getTrashFiles(app).map { it.fileId })
        assertTrue(lockerFile("101").exists())

        lockFile(app, "200", "Pets"); lockFile(app, "201", "Pets")
        DialogUtils.getPreferences(app).edit().putBoolean("trash_enabled", false).apply()
        deleteFirst(openGrid("Pets", listOf("Pets")))
        assertEquals(listOf("101"), LockedFileDatabase.getTrashFiles(app).map { it.fileId })
        assertFalse(lockerFile("201").exists())
        assertEquals(listOf("200"), lockedIds(app, "Pets"))
    }

    @Test
    fun unlockKeepsAFileLockedWhenItsMoveFails() {
        grantAllFilesAccess(app)
        lockFile(app, "100", "Trip", "a.png"); lockFile(app, "101", "Trip", "b.png")
        val grid = openGrid("Trip", listOf("Trip"))
        waitFor("grid") { grid.adapter.itemCount == 2 }
        lockerFile("101").delete()
        shadowOf(grid).clickMenuItem(R.id.grid_select_all)
        waitFor("all selected") { grid.selectedImages.size == 2 }
        grid.binding.unlock.performClick()
        awaitDialog().clickPositive()
        waitFor("unlocked", stepMs = 200) { grid.adapter.itemCount == 1 }
        assertEquals(listOf("101"), lockedIds(app, "Trip"))
        assertTrue(File(lockerFile("100").parentFile!!.parentFile, "UnLocked_files/Trip/a.png").exists())
    }
}
