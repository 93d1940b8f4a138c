/*
 * Hosts the settings fragment in the toolbar layout and gives it two entry points: one asks for
 * the camera permission, the other opens a child screen. Both first turn the resume lock flag off
 * with setLockOnResume(false). The fragment binds each preference in onCreatePreferences. It
 * builds the child intents only when a row is tapped.
 */
package kk.settings

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.gallery.folder.BaseActivity
import app.storage.PreferencesKt.getAppTheme
import app.storage.PreferencesKt.getPatternLock
import app.storage.applyAppTheme
import app.storage.hasCameraPermission
import kk.gallery.R
import kk.lockutils.PatternChangeActivity
import kk.lockutils.PinChangeActivity
import kk.lockutils.RecoveryEmailActivity

/**
 * The settings screen: the preferences the app reads (default preferences file, keys of
 * PreferencesKt) and the ways to change the PIN, create or change the pattern and change the
 * recovery e-mail.
 */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.settings_toolbar))
        supportActionBar?.title = getString(R.string.home_settings_title)
        setupActionBar(supportActionBar)
        // After a configuration change the fragment manager restores the fragment by itself, and
        // adding one here would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.settings_container, SettingsFragment()).commit()
        }
    }

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     * The result is ignored, and the switch keeps its new value either way.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /** The intruder selfie needs the camera: asks for it when it is not granted yet. */
    fun askCameraPermission() {
        if (hasCameraPermission()) return
        setLockOnResume(false)
        cameraPermission.launch(Manifest.permission.CAMERA)
    }

    /** Child screens are the app's own, so the lock stays off while they are open. */
    fun openScreen(intent: Intent) {
        setLockOnResume(false)
        launchForResult(intent) { handleResultCode(it.resultCode) }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings_home, rootKey)
            val host = requireActivity() as SettingsActivity
            // ListPreference values are strings, so the chosen entry is parsed into the theme
            // number. Returning true lets the preference store it.
            findPreference<ListPreference>("app_theme_val")?.apply {
                value = getAppTheme(host)
                setOnPreferenceChangeListener { _, newValue -> host.applyAppTheme((newValue as String).toInt()); true }
            }
            findPreference<Preference>("intruder_selfie")?.setOnPreferenceChangeListener { _, on ->
                if (on == true) host.askCameraPermission()
                true
            }
            onClick("home_change_pin") { Intent(host, PinChangeActivity::class.java) }
            // The extra is added only while no pattern is set, so the same row creates a pattern
            // the first time and changes it afterwards.
            onClick("home_pattern") {
                Intent(host, PatternChangeActivity::class.java).apply { if (!getPatternLock(host)) putExtra("from", "create") }
            }
            onClick("home_recovery_mail") { Intent(host, RecoveryEmailActivity::class.java).putExtra("coming_from", "settings") }
        }

        /**
         * The intent is built inside the click, so values such as the pattern setting are read
         * when the row is tapped, not when the screen was built.
         */
        private fun onClick(key: String, intent: () -> Intent) {
            findPreference<Preference>(key)?.setOnPreferenceClickListener {
                (requireActivity() as SettingsActivity).openScreen(intent()); true
            }
        }
    }
}
