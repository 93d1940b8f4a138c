/*
 * Robolectric tests of the intruder selfie and of IntruderViewActivity. The first test grants
 * CAMERA, registers a back and a front camera, enters a wrong PIN three times and expects one
 * photo. It then finds that photo listed through the gallery, turns intruder_selfie off and
 * expects the count to stay at one. The second test seeds three files with set modification times
 * and a new-intruder count of two. It then checks the banner, the order and times of the rows, the
 * full view and back, deletion, and that the banner is gone on reopening.
 */
package kk.settings

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.PreferencesKt.getNewIntruderCount
import app.storage.PreferencesKt.setNewIntruderCount
import app.ui.DialogUtils
import kk.gallery.R
import kk.gallery.lockerkit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The lock screen takes the intruder selfie; intruder photos newest first with their time; one full size; delete; the banner once. */
@RunWith(RobolectricTestRunner::class)
class IntruderTest {
    @get:Rule val db = ClosesDatabase()

    private fun open() = start(IntruderViewActivity::class.java)

    /** Wrong PINs past the limit (1) on the launcher's lock screen, with a front camera and CAMERA granted. */
    private fun wrongPins(): Int {
        val pin = launcher()
        repeat(3) { type(pin, "1111") }
        // listFiles() gives null when the folder does not exist, which counts here as zero files.
        return lockerFile("intruder").listFiles()?.size ?: 0
    }

    @Test
    fun wrongPinsTakeOneSelfieThatTheGalleryOpensOnlyWhenTheSettingIsOn() {
        startApp()
        storePin()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        assertEquals(1, wrongPins())
        assertTrue(lockerFile("intruder").list()!!.single().matches(Regex("\\d+\\.jpg")))

        val gallery = launchGallery()
        val screen = follow(gallery, IntruderViewActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.list)!!
        waitFor("the selfie listed") { list.childCount == 1 }

        // commit() writes the preference synchronously, so the lock screen reached by the next
        // wrongPins already reads the selfie setting as off.
        DialogUtils.getPreferences(app).edit().putBoolean("intruder_selfie", false).commit()
        assertEquals(1, wrongPins())
    }

    @Test
    fun intrudersNewestFirstViewedDeletedBannerOnce() {
        startApp()
        val folder = lockerFile("intruder").apply { mkdirs() }
        // Insertion order (old, new, mid) and name order (mid, new, old) both differ from time
        // order (new, mid, old), so the later check passes only if rows are sorted by modification
        // time, newest first.
        val times = mapOf("old.jpg" to 1_600_000_000_000L, "new.jpg" to 1_700_000_000_000L, "mid.jpg" to 1_650_000_000_000L)
        // The files hold their own names as text, not image data; only their names and
        // modification times matter to the checks.
        times.forEach { (name, time) -> File(folder, name).apply { writeText(name) }.setLastModified(time) }
        setNewIntruderCount(app, 2)

        val screen = open()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.countBanner)!!.visibility)
        assertEquals(app.getString(R.string.intruders_found, 2), screen.findViewById<TextView>(R.id.countText)!!.text.toString())
        // Opening the screen zeroes the stored count, which is why the final reopening shows no
        // banner.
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

        // Row 0 is new.jpg by the order checked above, so that file must be gone from disk.
        list.getChildAt(0).findViewById<View>(R.id.deleteButton)!!.performClick()
        waitFor("delete") { list.childCount == 2 }
        assertFalse(File(folder, "new.jpg").exists())

        assertEquals(View.GONE, open().findViewById<View>(R.id.countBanner)!!.visibility)
    }
}
