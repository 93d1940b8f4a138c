package app.storage

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LockedFileDatabaseTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @After
    fun closeDatabase() = LockedFileDatabase.getDatabase(context).close()

    private fun lock(id: String, folder: String, image: Boolean = true) =
        LockedFileDatabase.insertLockedFile(context, LockedFileBean(fileId = id, folderName = folder, fileName = "$id.jpg", isImage = image))

    @Test
    fun lockedFilesComeBackGroupedAndByFolder() {
        lock("1", "Trips")
        lock("2", "Pets")
        lock("3", "Trips")
        lock("4", "Trips", image = false)

        val grouped = LockedFileDatabase.getGroupedLockedFiles(context, true, false)
        assertEquals(listOf("Trips", "Pets"), grouped.first)
        val groups = grouped.second.map { it as FolderState }
        assertEquals(listOf("1", "3"), groups[0].items.map { it.fileId })
        assertEquals(listOf("2"), groups[1].items.map { it.fileId })

        val trips = LockedFileDatabase.getLockedFiles(context, true, "Trips", true).map { (it as LockedFileBean).fileId }
        assertEquals(listOf("3", "1"), trips)
        val videos = LockedFileDatabase.getLockedFiles(context, false, "Trips", false).map { it as LockedFileBean }
        assertEquals(listOf("4"), videos.map { it.fileId })
        assertEquals("0", videos[0].duration)
    }

    @Test
    fun folderNameWithQuoteIsReadBack() {
        lock("7", "Bob's")
        assertEquals(1, LockedFileDatabase.getLockedFiles(context, true, "Bob's", false).size)
    }
}
