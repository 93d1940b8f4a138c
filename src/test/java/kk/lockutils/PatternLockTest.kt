/*
 * Exercises the pattern screens with drawings made of real touch events. Each test starts with a
 * PIN stored and returnAfterUnlock cleared. PatternChangeActivity is opened with or without a
 * "from" extra. unlocksWith goes from the launcher to PatternActivity, draws, and checks that the
 * gallery was started. The intruder count is read from preferences after each wrong drawing.
 */
package kk.lockutils

import android.content.Intent
import app.gallery.folder.BaseActivity
import app.storage.PreferencesKt.getNewIntruderCount
import app.storage.PreferencesKt.getPatternLock
import app.storage.PreferencesKt.setPatternLock
import app.storage.readSavedPattern
import app.storage.savePattern
import app.ui.DialogUtils
import kk.gallery.LockedGalleryActivity
import kk.gallery.R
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
import org.robolectric.shadows.ShadowToast

/** Pattern lock: create and change the pattern, unlock with it, intruders, switching to the PIN and back. */
@RunWith(RobolectricTestRunner::class)
class PatternLockTest {
    @get:Rule val db = ClosesDatabase()

    @Before
    fun reset() {
        // Cleared before each test so that an earlier test's value has no effect.
        BaseActivity.returnAfterUnlock = false
        // A stored PIN makes the launcher take the unlock path rather than first-run creation.
        storePin()
    }

    /**
     * Without from no extra is added, which is the change case.
     */
    private fun changeScreen(from: String?) = start(PatternChangeActivity::class.java,
        Intent(app, PatternChangeActivity::class.java).apply { if (from != null) putExtra("from", from) })

    /** The launcher hands over to the pattern lock, and [dots] open the gallery there. */
    private fun unlocksWith(vararg dots: Int) {
        // follow asserts that the launcher handed over to PatternActivity before any drawing.
        val pattern = follow(launcher(), PatternActivity::class.java)
        draw(pattern, *dots)
        // Null when nothing was started, which also fails the comparison.
        assertEquals(LockedGalleryActivity::class.java.name, shadowOf(pattern).nextStartedActivity?.component?.className)
    }

    @Test
    fun createdPatternLocksTheAppAndUnlocksIt() {
        val create = changeScreen("create")
        draw(create, 0, 1, 2, 5)
        // The same four dots drawn twice confirm the pattern.
        draw(create, 0, 1, 2, 5)
        waitFor("saved") { create.isFinishing }
        assertTrue(getPatternLock(app))
        unlocksWith(0, 1, 2, 5)
    }

    @Test
    fun tooShortOrMismatchedPatternIsNotSaved() {
        val change = changeScreen(null)
        // Three dots are below the minimum, so nothing is taken as a first drawing.
        draw(change, 0, 1, 2)
        assertEquals(change.getString(R.string.pattern_is_too_short), text(change, R.id.statusText))
        draw(change, 0, 1, 2, 5)
        assertEquals(change.getString(R.string.draw_your_pattern_again), text(change, R.id.statusText))
        // A different second drawing: the diagonal 0, 4, 8, then 7.
        draw(change, 0, 4, 8, 7)
        assertEquals(change.getString(R.string.pattern_do_not_match_again_create_pattern), ShadowToast.getTextOfLatestToast())
        // Nothing is saved after a mismatch, so the stored pattern reads as empty.
        assertEquals("", change.readSavedPattern())
        // After a mismatch both drawings are asked again; a change keeps the lock type as it was.
        draw(change, 0, 4, 8, 7)
        draw(change, 0, 4, 8, 7)
        waitFor("saved") { change.isFinishing }
        // The pattern is saved, but the lock type stays off because the screen was opened without
        // from; turning it on lets the new pattern unlock.
        assertFalse(getPatternLock(app))
        setPatternLock(app, true)
        unlocksWith(0, 4, 8, 7)
    }

    @Test
    fun wrongPatternsCountOneIntruderAndPinIsOneStepAway() {
        // Saves a pattern directly through the change screen's savePattern, skipping the drawing
        // steps.
        changeScreen("create").savePattern("0125")
        setPatternLock(app, true)
        // commit writes at once, so the lock screen reads the limit when it starts.
        DialogUtils.getPreferences(app).edit().putString("intruder_time", "1").commit()
        val pattern = follow(launcher(), PatternActivity::class.java)
        // Each of three wrong drawings is followed by a read of the count. With "1", the first is
        // not counted, the second raises the count to 1, and the third adds nothing.
        val counts = (1..3).map { draw(pattern, 6, 7, 8, 5); getNewIntruderCount(app) }
        assertEquals(listOf(0, 1, 1), counts)
        assertEquals(pattern.getString(R.string.wrong_password), text(pattern, R.id.statusText))

        // The switch menu hands over to PinActivity, and that screen's menu brings the pattern
        // screen back.
        shadowOf(pattern).clickMenuItem(R.id.action_switch)
        val pin = follow(pattern, PinActivity::class.java)
        waitFor("the PIN prompt") { text(pin, R.id.txtDisplay) == pin.getString(R.string.enter_your_pin) }
        shadowOf(pin).clickMenuItem(R.id.menu_use_pattern)
        follow(pin, PatternActivity::class.java)
    }
}
