/*
 * Collects and stores a recovery email in one of two modes, chosen by whether the launching intent
 * carries a "coming_from" extra. With the extra, the screen fills in the stored address, enables
 * lock-on-resume and back navigation, and after a save it runs savePin and goes back. Without the
 * extra, a save opens LockedGalleryActivity and finishes, and back presses are ignored.
 */
package kk.lockutils

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import app.gallery.folder.BaseActivity
import app.storage.PreferencesKt.getRecoveryMail
import app.storage.PreferencesKt.setRecoveryMail
import app.storage.savePin
import kk.gallery.LockedGalleryActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import utils.StringUtils
import app.ui.DialogUtils
import databinding.RecoveryEmailBinding
import kk.gallery.R

class RecoveryEmailActivity : BaseActivity() {
    private lateinit var binding: RecoveryEmailBinding
    /**
     * True when the screen was opened with the "coming_from" extra; it decides the lock setting in
     * onStart and whether back is allowed.
     */
    private var comingFrom: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = RecoveryEmailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        if (intent.hasExtra("coming_from")) {
            comingFrom = true
            setupActionBar(supportActionBar)
            with(binding) {
                edtEmail.setText(getRecoveryMail(this@RecoveryEmailActivity))
            }

        } else {
            comingFrom = false
        }
        supportActionBar?.title = getString(R.string.recovery_email)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_save) {
            // Null text becomes an empty string, and surrounding spaces are trimmed before both
            // checks.
            val email = binding.edtEmail.text?.toString()
                ?.trim() ?: ""
            if (!email.isNotEmpty()) {
                DialogUtils.showMessage(this@RecoveryEmailActivity, getString(R.string.enter_email))
            } else if (StringUtils.isValidEmail(email)) {
                setRecoveryMail(this@RecoveryEmailActivity, email)
                if (comingFrom) {
                    // savePin is called inside a coroutine on Main, and the screen goes back only
                    // after that call returns.
                    lifecycleScope.launch(Dispatchers.Main) {
                        savePin(this@RecoveryEmailActivity)
                        handleBackPressed()
                    }
                } else {
                    DialogUtils.openActivity(this, LockedGalleryActivity::class.java)
                    finish()
                }
            } else {
                DialogUtils.showMessage(this@RecoveryEmailActivity, getString(R.string.invalid_email))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Lock-on-resume is enabled only in the "coming_from" mode.
        setLockOnResume(comingFrom)
    }

    override fun handleBackPressed() {
        // Without the extra, back is swallowed, so this screen can only be left by saving a valid
        // address.
        if (comingFrom) super.handleBackPressed()
    }
}
