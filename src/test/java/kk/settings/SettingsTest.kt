/*
 * Robolectric test that opens the settings screen from the gallery menu and drives its single
 * preference fragment the way a user would. Switch clicks and list choices are checked through the
 * app.storage getters. The intruder selfie switch is checked for asking for CAMERA only when
 * turned on. The PIN, pattern and recovery mail entries are checked by the intent each one starts.
 */
package kk.settings

import android.Manifest
import android.content.Intent
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import app.storage.PreferencesKt.getIntruderSelfie
import app.storage.PreferencesKt.getIntruderTime
import app.storage.PreferencesKt.getPatternVisible
import app.storage.PreferencesKt.getPlayNextVideo
import app.storage.PreferencesKt.getSlideshow
import app.storage.PreferencesKt.getTrashEnabled
import app.storage.PreferencesKt.getUnlockWithFinger
import app.storage.PreferencesKt.getAppTheme
import app.storage.PreferencesKt.setPatternLock
import androidx.appcompat.app.AppCompatDelegate
import kk.gallery.R
import kk.gallery.lockerkit.*
import kk.lockutils.PatternChangeActivity
import kk.lockutils.PinChangeActivity
import kk.lockutils.RecoveryEmailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings screen, opened from the gallery menu; each setting lands where the code reads it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsTest {
    @get:Rule val db = ClosesDatabase()

    @Test
    fun settingsAreReadWhereTheCodeReadsThemAndOpenTheLockScreens() {
        storePin()
        val gallery = launchGallery()
        idle(100)
        // In this app the menu item with id idlanguage is the one that leads to SettingsActivity.
        shadowOf(gallery).clickMenuItem(R.id.idlanguage)
        val settings = follow(gallery, SettingsActivity::class.java)
        idle()
        val screen = settings.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
        fun <T : Preference> pref(key: String): T = screen.findPreference<T>(key)!!
        // Mirrors a user's choice in a list dialog: the preference's change listener runs first,
        // and the value is stored only if the listener accepts it.
        fun pick(key: String, value: String) = pref<ListPreference>(key).let { if (it.callChangeListener(value)) it.value = value }

        // One click on each switch flips it, so the assertions show these four start as true,
        // true, true and false.
        listOf("trash_enabled", "play_next_video", "pattern_visible", "unlock_with_finger").forEach { pref<TwoStatePreference>(it).performClick() }
        assertFalse(getTrashEnabled(app)); assertFalse(getPlayNextVideo(app)); assertFalse(getPatternVisible(app)); assertTrue(getUnlockWithFinger(app))
        // The intruder selfie: off, then on again, which asks for the camera.
        pref<TwoStatePreference>("intruder_selfie").performClick()
        // Turning the selfie off requests no permission at all.
        assertFalse(getIntruderSelfie(app)); assertNull(shadowOf(settings).lastRequestedPermission)
        pref<TwoStatePreference>("intruder_selfie").performClick()
        assertTrue(getIntruderSelfie(app))
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(settings).lastRequestedPermission.requestedPermissions.toList())
        pick("intruder_time", "3"); pick("slideshow", "5")
        assertEquals("3", getIntruderTime(app)); assertEquals("5", getSlideshow(app))

        // nextStartedActivity takes the intent off Robolectric's queue, so each call sees only the
        // activity started by its own click.
        fun open(key: String): Intent { pref<Preference>(key).performClick(); return shadowOf(settings).nextStartedActivity }
        assertEquals(PinChangeActivity::class.java.name, open("home_change_pin").component?.className)
        // With no pattern lock set, the pattern entry opens the change screen in create mode; once
        // setPatternLock marks one as set, the from extra is absent.
        val create = open("home_pattern")
        assertEquals(PatternChangeActivity::class.java.name, create.component?.className)
        assertEquals("create", create.getStringExtra("from"))
        setPatternLock(app, true)
        assertNull(open("home_pattern").getStringExtra("from"))
        val mail = open("home_recovery_mail")
        assertEquals(RecoveryEmailActivity::class.java.name, mail.component?.className)
        assertTrue(mail.hasExtra("coming_from"))

        // Choosing theme value 1 both stores it and applies night mode at once through
        // AppCompatDelegate.
        pick("app_theme_val", "1")
        assertEquals("1", getAppTheme(app))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
