package kk.gallery

import android.content.Intent
import androidx.startup.InitializationProvider
import app.gallery.folder.BaseActivity
import app.storage.LockedFileDatabase
import app.storage.PreferencesKt.setRecoveryMail
import kk.lockutils.LockSteps.app
import kk.lockutils.LockSteps.idle
import kk.lockutils.LockSteps.type
import kk.lockutils.LockSteps.waitUntil
import kk.lockutils.PinActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** J20 lock on return: back in the foreground the lock screen covers the current screen, unless it turned the lock off. */
@RunWith(RobolectricTestRunner::class)
class LockOnReturnTest {
    @After
    fun closeDatabase() = LockedFileDatabase.getDatabase(app).close()

    /** The app goes to the background and comes back; returns what it started meanwhile. */
    private fun ActivityController<*>.leaveAndReturn(): Intent? {
        pause().stop()
        idle(1000)
        restart().resume() // restart() starts it too
        var next: Intent? = null
        runCatching { waitUntil(3) { shadowOf(get()).nextStartedActivity?.also { next = it } != null } }
        return next
    }

    @Test
    fun returningCoversTheScreenWithTheLockUnlessTheScreenTurnedItOff() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "kk.gallery.androidx-startup")
        LockedFileDatabase.insertLoginInfo(app, "2580", "now")
        setRecoveryMail(app, "me@example.com")
        val pin = Robolectric.buildActivity(PinActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        type(pin.get(), "2580")
        pin.pause()
        val gallery = Robolectric.buildActivity(LockedGalleryActivity::class.java, shadowOf(pin.get()).nextStartedActivity).setup()
        pin.stop().destroy()

        val cover = gallery.leaveAndReturn()!!
        assertEquals(PinActivity::class.java.name, cover.component!!.className)
        gallery.pause().stop()
        val lock = Robolectric.buildActivity(PinActivity::class.java, cover).setup()
        type(lock.get(), "2580")
        assertTrue(lock.get().isFinishing)
        assertEquals(null, shadowOf(lock.get()).nextStartedActivity)
        lock.pause()
        gallery.restart().resume() // restart() starts it too
        lock.stop().destroy()
        assertFalse(gallery.get().isFinishing)
        assertFalse(BaseActivity.returnAfterUnlock)

        // The screen turns the lock off before leaving for a picker: no lock on that return, then again.
        gallery.get().setLockOnResume(false)
        assertEquals(null, gallery.leaveAndReturn())
        assertEquals(PinActivity::class.java.name, gallery.leaveAndReturn()?.component?.className)
    }
}
