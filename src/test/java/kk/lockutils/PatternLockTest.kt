package kk.lockutils

import android.content.Intent
import app.gallery.folder.BaseActivity
import app.storage.LockedFileDatabase
import app.storage.PreferencesKt.getNewIntruderCount
import app.storage.PreferencesKt.getPatternLock
import app.storage.PreferencesKt.setPatternLock
import app.storage.PreferencesKt.setRecoveryMail
import app.storage.readSavedPattern
import app.storage.savePattern
import app.ui.DialogUtils
import kk.gallery.LockedGalleryActivity
import kk.gallery.R
import kk.lockutils.LockSteps.app
import kk.lockutils.LockSteps.draw
import kk.lockutils.LockSteps.follow
import kk.lockutils.LockSteps.launcher
import kk.lockutils.LockSteps.start
import kk.lockutils.LockSteps.text
import kk.lockutils.LockSteps.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J6 pattern lock: create and change the pattern, unlock with it, intruders, switching to the PIN and back. */
@RunWith(RobolectricTestRunner::class)
class PatternLockTest {
    @Before
    fun reset() {
        BaseActivity.returnAfterUnlock = false
        LockedFileDatabase.insertLoginInfo(app, "2580", "now")
        setRecoveryMail(app, "me@example.com")
    }

    @After
    fun closeDatabase() = LockedFileDatabase.getDatabase(app).close()

    private fun changeScreen(from: String?) = start(PatternChangeActivity::class.java,
        Intent(app, PatternChangeActivity::class.java).apply { if (from != null) putExtra("from", from) })

    @Test
    fun createdPatternLocksTheAppAndUnlocksIt() {
        val create = changeScreen("create")
        draw(create, 0, 1, 2, 5)
        draw(create, 0, 1, 2, 5)
        waitUntil { create.isFinishing }
        assertTrue(getPatternLock(app))

        val pattern = follow(launcher(), PatternActivity::class.java)
        draw(pattern, 0, 1, 2, 5)
        assertEquals(LockedGalleryActivity::class.java.name, shadowOf(pattern).nextStartedActivity?.component?.className)
    }

    @Test
    fun tooShortOrMismatchedPatternIsNotSaved() {
        val change = changeScreen(null)
        draw(change, 0, 1, 2)
        assertEquals(change.getString(R.string.pattern_is_too_short), text(change, R.id.statusText))
        draw(change, 0, 1, 2, 5)
        assertEquals(change.getString(R.string.draw_your_pattern_again), text(change, R.id.statusText))
        draw(change, 0, 4, 8, 7)
        assertEquals(change.getString(R.string.pattern_do_not_match_again_create_pattern), ShadowToast.getTextOfLatestToast())
        assertEquals("", change.readSavedPattern())
        // After a mismatch both drawings are asked again; a change keeps the lock type as it was.
        draw(change, 0, 4, 8, 7)
        draw(change, 0, 4, 8, 7)
        waitUntil { change.isFinishing }
        assertEquals("0487", change.readSavedPattern())
        assertFalse(getPatternLock(app))
    }

    @Test
    fun wrongPatternsCountOneIntruderAndPinIsOneStepAway() {
        changeScreen("create").savePattern("0125")
        setPatternLock(app, true)
        DialogUtils.getPreferences(app).edit().putString("intruder_time", "1").commit()
        val pattern = follow(launcher(), PatternActivity::class.java)
        val counts = (1..3).map { draw(pattern, 6, 7, 8, 5); getNewIntruderCount(app) }
        assertEquals(listOf(0, 1, 1), counts)
        assertEquals(pattern.getString(R.string.wrong_password), text(pattern, R.id.statusText))

        shadowOf(pattern).clickMenuItem(R.id.action_switch)
        val pin = follow(pattern, PinActivity::class.java)
        waitUntil { text(pin, R.id.txtDisplay) == pin.getString(R.string.enter_your_pin) }
        shadowOf(pin).clickMenuItem(R.id.menu_use_pattern)
        val back = follow(pin, PatternActivity::class.java)
        draw(back, 0, 1, 2, 5)
        assertEquals(LockedGalleryActivity::class.java.name, shadowOf(back).nextStartedActivity?.component?.className)
    }
}
