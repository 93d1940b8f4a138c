/*
 * Puts three rows into the recycle bin, each with a locker file holding its own id, and drives
 * RecyclePinActivity. Selecting the first row and unlocking moves it back to its folder;
 * select-all and delete then empty the bin. After each confirmed step the test waits for the toast
 * and the list reload before checking database rows and files.
 */
package kk.gallery

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.storage.LockedFileBean
import app.storage.LockedFileDatabase
import kk.gallery.lockerkit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The recycle bin restores selected files to their folders and deletes selected ones for good. */
@RunWith(RobolectricTestRunner::class)
class RecycleBinTest {
    /**
     * Adds a trash row and a locker file named by the id. The file's text is the id itself, so
     * files can be told apart later.
     */
    private fun trash(id: String, folder: String): java.io.File {
        LockedFileDatabase.insertTrashFile(app, LockedFileBean(fileId = id, folderName = folder, fileName = "$id.jpg", isImage = true))
        return lockerFile(id).apply { parentFile!!.mkdirs(); writeText(id) }
    }

    @Test
    fun restoreSelectedThenDeleteAllForGood() {
        startApp()
        grantAllFilesAccess()
        val first = trash("101", "Trips")
        val second = trash("102", "Pets")
        val third = trash("103", "Pets")
        val bin = start(RecyclePinActivity::class.java)
        val rv = bin.find<RecyclerView>(R.id.recyclerView)
        // All three rows must be bound before the first one can be clicked.
        waitFor("trash") { rv.childCount == 3 }
        assertEquals("3 items", bin.supportActionBar!!.subtitle)

        // The first row is file 101, as the Trips check afterwards shows; clicking it selects it.
        rv.getChildAt(0).performClick()
        bin.findViewById<View>(R.id.btnUnlock)!!.performClick()
        // The confirmation text carries the selected count, 1 here, so a wrong selection fails the
        // dialog lookup.
        dialog(app.getString(R.string.message_unlock_selected_items_to_pppublic, 1)).press()
        waitFor("restore") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.message_unlock_success) }
        waitFor("reload") { rv.childCount == 2 }
        assertEquals(listOf("101"), LockedFileDatabase.getLockedFiles(app, true, "Trips", false).map { it.fileId })
        // Restoring keeps the locker file; only the row moves from the bin to the Trips album.
        assertTrue(first.exists())

        // Only the two rows still in the bin get selected, which the "2 / 2" subtitle confirms.
        shadowOf(bin).clickMenuItem(R.id.action_selectall)
        waitFor("select all") { bin.supportActionBar!!.subtitle == "2 / 2 items selected" }
        bin.findViewById<View>(R.id.btnDelete)!!.performClick()
        dialog(app.getString(R.string.message_delete_selected_items, 2)).press()
        waitFor("delete") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.message_delete_success) }
        waitFor("empty") { bin.findViewById<View>(R.id.emptyView)!!.visibility == View.VISIBLE }
        assertEquals(0, LockedFileDatabase.getTrashFiles(app).size)
        assertTrue(LockedFileDatabase.getLockedFiles(app, true, "Pets", false).isEmpty())
        // Deletion removes the locker files as well as the rows.
        assertFalse(second.exists() || third.exists())
    }
}
