/*
 * Robolectric tests that write locked rows straight through LockedFileDatabase under a plain
 * Application, so no app start-up code runs, and then read the rows back by folder.
 */
package app.storage

import android.app.Application
import kk.gallery.lockerkit.ClosesDatabase
import kk.gallery.lockerkit.app
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LockedFileDatabaseTest {
    @get:Rule val db = ClosesDatabase()

    private fun lock(id: String, folder: String, image: Boolean = true) =
        LockedFileDatabase.insertLockedFile(app, LockedFileBean(fileId = id, folderName = folder, fileName = "$id.jpg", isImage = image))

    @Test
    fun lockedFilesComeBackGroupedAndByFolder() {
        lock("1", "Trips")
        lock("2", "Pets")
        lock("3", "Trips")
        lock("4", "Trips", image = false)

        val (names, groups) = LockedFileDatabase.getGroupedLockedFiles(app, true, false)
        // Folders come back in first-insert order, not by name, and the video row in Trips is left
        // out of the image groups.
        assertEquals(listOf("Trips", "Pets"), names)
        assertEquals(listOf(listOf("1", "3"), listOf("2")), groups.map { g -> g.items.map { it.fileId } })
        val videos = LockedFileDatabase.getLockedFiles(app, false, "Trips", false)
        // A video locked without a duration reads back with the text 0.
        assertEquals(listOf("4" to "0"), videos.map { it.fileId to it.duration })
    }

    @Test
    fun folderNameWithQuoteIsReadBack() {
        // The quote in the name must survive both the write and the folder lookup.
        lock("7", "Bob's")
        assertEquals(1, LockedFileDatabase.getLockedFiles(app, true, "Bob's", false).size)
    }
}
