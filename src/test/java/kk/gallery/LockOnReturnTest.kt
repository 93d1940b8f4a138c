/*
 * Checks that returning to the foreground starts the PIN screen over LockedGalleryActivity, and
 * that setLockOnResume(false) skips exactly one return. The helpers drive the activity through
 * stop and restart by hand and wait until the foreground coroutine is done. They then take the
 * next started activity, which consumes it, so each check sees only what its own return started.
 */
package kk.gallery

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import app.gallery.folder.BaseActivity
import kk.gallery.lockerkit.*
import kk.lockutils.PinActivity
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Lock on return: back in the foreground the lock screen covers the current screen, unless it turned the lock off. */
@RunWith(RobolectricTestRunner::class)
class LockOnReturnTest {
    @get:Rule val db = ClosesDatabase()

    /** MyApp has handled the app's coming to the foreground (its coroutine on the screen is done); returns what it started. */
    private fun ActivityController<LockedGalleryActivity>.handled(): Intent? {
        // The foreground handling runs as a child job of lifecycleScope; once no children remain,
        // it has decided whether to start the lock.
        waitFor("the foreground handled") { get().lifecycleScope.coroutineContext.job.children.none() }
        // nextStartedActivity removes the intent it returns, and null means nothing was started.
        return shadowOf(get()).nextStartedActivity
    }

    /** The app goes to the background and comes back. */
    private fun ActivityController<LockedGalleryActivity>.leaveAndReturn(): Intent? {
        pause().stop()
        idle(1000)
        restart().resume() // restart() starts it too
        return handled()
    }

    @Test
    fun returningCoversTheScreenWithTheLockUnlessTheScreenTurnedItOff() {
        startApp()
        storePin()
        val gallery = Robolectric.buildActivity(LockedGalleryActivity::class.java, galleryIntent()).setup()
        // Consuming the first start keeps it from being taken as the first return's result.
        gallery.handled() // its first start brings the app to the foreground too

        val cover = gallery.leaveAndReturn()!!
        assertEquals(PinActivity::class.java.name, cover.component!!.className)
        gallery.pause().stop()
        val lock = Robolectric.buildActivity(PinActivity::class.java, cover).setup()
        type(lock.get(), "2580")
        assertTrue(lock.get().isFinishing)
        assertNull(shadowOf(lock.get()).nextStartedActivity)
        // The lock pauses before the gallery resumes and stops after it, the order used when one
        // activity finishes over another.
        lock.pause()
        gallery.restart().resume() // restart() starts it too
        lock.stop().destroy()
        assertFalse(gallery.get().isFinishing)
        // The right PIN finishes the lock, starts nothing else and leaves the gallery open with no
        // return flag set.
        assertFalse(BaseActivity.returnAfterUnlock)

        // The screen turns the lock off before leaving for a picker: no lock on that return, then again.
        gallery.get().setLockOnResume(false)
        assertNull(gallery.leaveAndReturn())
        // Turning the lock off covers only one return; the next return locks again.
        assertEquals(PinActivity::class.java.name, gallery.leaveAndReturn()?.component?.className)
    }
}
