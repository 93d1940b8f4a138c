/*
 * Shows a pattern-lock screen that compares the drawn pattern against a stored pattern and unlocks
 * through onPinAccepted, either on a match or after biometric authentication. onCreate starts in a
 * loading state, reads the saved pattern on the IO dispatcher, configures a 3x3 PatternLockView
 * and attaches patternListener, whose onComplete drives verifyPattern. Wrong patterns raise
 * failedAttempts and can add one intruder record per activity instance. The toolbar menu can
 * switch to PinActivity, which also finishes this screen, or turn pattern lock off.
 */
package kk.lockutils

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.gallery.folder.BaseActivity
import app.storage.PreferencesKt.getIntruderTime
import app.storage.PreferencesKt.getNewIntruderCount
import app.storage.PreferencesKt.getPatternVisible
import app.storage.PreferencesKt.getUnlockWithFinger
import app.storage.readSavedPattern
import app.storage.PreferencesKt.setNewIntruderCount
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.andrognito.patternlockview.utils.ResourceUtils
import biometric.BiometricHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import utils.AnimationUtils
import utils.AppLogger
import utils.ToastHelper
import app.ui.DialogUtils
import databinding.ActivityPatternBinding
import kk.gallery.R

class PatternActivity :
    BaseActivity(){

    private lateinit var binding: ActivityPatternBinding
    /**
     * Filled by the background read in onCreate; verifyPattern compares the drawn pattern's string
     * form with whatever this holds at that moment.
     */
    private var savedPassword = ""
    private var failedAttempts = 0
    /**
     * Makes sure the stored intruder count grows at most once per activity instance, however many
     * wrong patterns follow.
     */
    private var attemptCounted = false
    private var openedFromPinLock = false
    /**
     * Guards showLoginUI against starting its fade sequence twice while an animation is running.
     */
    private var loginUiShown = false

    /* ---------------- Pattern verification ---------------- */

    private fun verifyPattern() {

        // Turns the dot list into the library's string form so it can be compared directly with
        // the stored string.
        val entered = PatternLockUtils.patternToString(
            binding.patternLockView,
            binding.patternLockView.pattern
        )

        if (entered == savedPassword) {

            onPinAccepted()

        } else {

            binding.patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG)

            // Clears the grid after a short pause so the WRONG colouring is visible first.
            binding.patternLockView.clearPatternWithDelay()

            binding.statusText.setText(R.string.wrong_password)

            failedAttempts++

            if (
                failedAttempts > getIntruderTime(this).toInt()
                && !attemptCounted
                && isLockedOut()
            ) {
                // The flag is set before writing, so later wrong patterns never add again; e.g.
                // with getIntruderTime returning 3, the fourth wrong pattern is the first that can
                // increment, and only if isLockedOut() is true then.
                attemptCounted = true
                // Read-modify-write of the stored count that adds exactly one.
                setNewIntruderCount(
                    this,
                    getNewIntruderCount(this)+1
                )
            }

        }
    }

    /* ---------------- Switch to PIN ---------------- */

    private fun openPinActivity() {

        val i = DialogUtils.newIntent(
            this,
            PinActivity::class.java
        )

        // Counterpart of the fromPinLock extra that onCreate here checks.
        i.putExtra("fromPatternLock", true)

        startActivity(i)

        overridePendingTransition(
            R.anim.pl_slide_in_right,
            R.anim.pl_slide_out_right
        )

        // Finishing removes this screen from the back stack, so leaving the PIN screen does not
        // return here.
        finish()
    }

    /* ---------------- Biometric ---------------- */

    override fun clearPinEntry() {
        super.clearPinEntry()
        // Also wipes the drawn pattern on top of the base class's clearing.
        binding.patternLockView.clearPatternWithDelay()
    }

    override fun showBiometricPrompt() {
        AppLogger.log("showBiometricDialog() called")
        // The prompt is shown only when finger unlock is enabled and biometrics are available;
        // otherwise nothing happens and pattern entry stays usable.
        if (
            getUnlockWithFinger(this) &&
            DialogUtils.isBiometricAvailable(this)
        ) {
            BiometricHelper(this)
                .authenticate {
                    // A successful scan takes the same path as a correct pattern.
                    onPinAccepted()
                }
        }

    }


    /* ---------------- Lifecycle ---------------- */

    override fun onCreate(savedInstanceState: Bundle?) {

        setSecureMode(true)

        super.onCreate(savedInstanceState)

        binding = ActivityPatternBinding.inflate(layoutInflater)

        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = ""

        // Only the extra's presence matters, not its value.
        openedFromPinLock =
            intent.hasExtra("fromPinLock")

        /* ----------- initial loading state ----------- */
        binding.loginContent.visibility = View.GONE
        // showLoginUI only proceeds while this view is VISIBLE.
        binding.loadingContent.visibility = View.VISIBLE
        loginUiShown = false
        // loading indicator
        binding.statusText.text = getString(R.string.loading)

        /* --------- read preferences safely --------- */
        lifecycleScope.launch(Dispatchers.IO) {
            // Reads storage off the main thread.
            savedPassword = this@PatternActivity.readSavedPattern()
        }

        /* --------- pattern UI config --------- */

        binding.patternLockView.dotCount = 3

        // Dimension resources are converted to whole pixels because the view's size fields take
        // Int.
        binding.patternLockView.dotNormalSize =
            ResourceUtils.getDimensionInPx(
                this,
                R.dimen.pl_large_size
            ).toInt()

        binding.patternLockView.dotSelectedSize =
            ResourceUtils.getDimensionInPx(
                this,
                R.dimen.pl_medium_size
            ).toInt()

        binding.patternLockView.pathWidth =
            ResourceUtils.getDimensionInPx(
                this,
                R.dimen.pl_small_size
            ).toInt()

        binding.patternLockView.isAspectRatioEnabled = true

        binding.patternLockView.aspectRatio =
            PatternLockView.AspectRatio.ASPECT_RATIO_HEIGHT_BIAS

        binding.patternLockView.setViewMode(
            PatternLockView.PatternViewMode.CORRECT
        )

        binding.patternLockView.dotAnimationDuration = 150

        binding.patternLockView.pathEndAnimationDuration = 100

        binding.patternLockView.setCorrectStateColor(
            ResourceUtils.getColor(
                this,
                R.color.pl_white
            )
        )

        // When the visibility setting is off, the drawn path is hidden.
        binding.patternLockView.isInStealthMode =
            !getPatternVisible(this)

        binding.patternLockView.isTactileFeedbackEnabled = false

        binding.patternLockView.isInputEnabled = true

        binding.patternLockView
            .addPatternLockListener(patternListener)

        /* --------- handle PIN → Pattern --------- */

        if (openedFromPinLock) {

            // Coming from the PIN screen, the login content is shown straight away.
            showLoginUI()

        }

    }

    /* ---------------- Menu ---------------- */

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(
            R.menu.menu_pattern_login,
            menu
        )

        // The switch item is relabelled because on this screen it leads to the PIN screen.
        menu.findItem(R.id.action_switch)
            .setTitle(R.string.use_pin)

        return true
    }

    override fun onOptionsItemSelected(
        item: MenuItem
    ): Boolean {

        when (item.itemId) {

            R.id.action_switch -> openPinActivity()

            // Confirming the dialog opens the PIN screen through the same path as the switch item.
            R.id.action_forgot ->
                DialogUtils.showConfirmDialog(
                    this,
                    getString(R.string.forgot_title),
                    getString(R.string.forgot_message),
                    getString(R.string.healthandcare)
                ) {
                    openPinActivity()
                }

            R.id.action_disable -> {

                // Pattern lock is turned off and a toast confirms it; this screen stays open.
                setPatternLock(false)
                val msg = getString(
                    R.string.hc_pl_disabled
                )
                ToastHelper.show(this, msg)
            }

        }

        // Returns true for every item id, including ones not handled above.
        return true
    }

    /* ---------------- Listener ---------------- */

    private val patternListener =
        object : PatternLockViewListener {

            override fun onComplete(
                pattern: MutableList<PatternLockView.Dot>
            ) {
                // The pattern argument is ignored; verifyPattern reads the pattern from the view
                // itself.
                verifyPattern()
            }

            override fun onStarted() {
                // Resets the colouring when a new attempt starts, so a previous WRONG state is not
                // carried into it.
                binding.patternLockView.setViewMode(
                    PatternLockView.PatternViewMode.CORRECT
                )
            }

            override fun onCleared() {}
            override fun onProgress(
                progressPattern: MutableList<PatternLockView.Dot>
            ) {}
        }

    override fun showLoginUI() {

        AppLogger.log("showLoginUI() called")

        if (loginUiShown) return

        // Once the loading view is no longer VISIBLE, further calls do nothing.
        if (binding.loadingContent.visibility != View.VISIBLE) {
            return
        }

        loginUiShown = true

        AppLogger.log("showLoginUI() called 11111111")

        // Fade-out then fade-in, 300 ms each, so the switch takes about 600 ms.
        AnimationUtils.fadeOutView(
            binding.loadingContent,
            300
        ) {

            // After the fade-in ends the flag is cleared again, leaving the visibility check above
            // as the only guard against a repeat call.
            AnimationUtils.fadeInView(
                binding.loginContent,
                300,
                onEnd = {
                    loginUiShown = false
                }
            )

        }

    }

}
