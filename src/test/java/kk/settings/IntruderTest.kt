package kk.settings

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.PreferencesKt.getNewIntruderCount
import app.storage.PreferencesKt.setNewIntruderCount
import kk.gallery.R
import kk.gallery.lockerkit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** J16: intruder photos, newest first with their time; one full size; delete; the new-intruder banner once. */
@RunWith(RobolectricTestRunner::class)
class IntruderTest {
    private fun open() = start(IntruderViewActivity::class.java)

    @Test
    fun intrudersNewestFirstViewedDeletedBannerOnce() {
        startApp()
        val folder = lockerFile("intruder").apply { mkdirs() }
        val times = mapOf("old.jpg" to 1_600_000_000_000L, "new.jpg" to 1_700_000_000_000L, "mid.jpg" to 1_650_000_000_000L)
        times.forEach { (name, time) -> File(folder, name).apply { writeText(name) }.setLastModified(time) }
        setNewIntruderCount(app, 2)

        val screen = open()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.countBanner)!!.visibility)
        assertEquals(app.getString(R.string.intruders_found, 2), screen.findViewById<TextView>(R.id.countText)!!.text.toString())
        assertEquals(0, getNewIntruderCount(app))
        val list = screen.findViewById<RecyclerView>(R.id.list)!!
        waitFor("intruders") { list.childCount == 3 }
        val format = SimpleDateFormat("MMM dd yyyy, hh:mm:ss a", Locale.ENGLISH)
        assertEquals(listOf("new.jpg", "mid.jpg", "old.jpg").map { format.format(Date(times[it]!!)) },
            (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.timeText)!!.text.toString() })

        list.getChildAt(0).findViewById<View>(R.id.imageView)!!.performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.fullImage1)!!.visibility)
        assertEquals(View.GONE, list.visibility)
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, list.visibility)
        assertFalse(screen.isFinishing)

        list.getChildAt(0).findViewById<View>(R.id.deleteButton)!!.performClick()
        waitFor("delete") { list.childCount == 2 }
        assertFalse(File(folder, "new.jpg").exists())

        assertEquals(View.GONE, open().findViewById<View>(R.id.countBanner)!!.visibility)
    }
}
