/*
 * An activity that locks the app behind a numeric PIN. On first use it collects a new PIN twice
 * and stores it; after that it compares each entry with the stored PIN. onCreate loads the stored
 * PIN off the main thread into enteredPin, and updatePinDisplay uses pinEntered to switch between
 * setting a PIN and checking one. Keypad input reaches handlePinInput only through pinListener,
 * and every successful check, whether by PIN or biometric, ends in onPinAccepted. That method runs
 * file recovery first when checkOldFiles has restored a PIN from older data.
 */
package kk.lockutils

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.storage.ProgressDialogFragment
import biometric.BiometricHelper
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.gallery.folder.BaseActivity
import app.storage.LockedFileDatabase
import app.storage.PinMailer
import app.storage.PreferencesKt.getLastMailSent
import app.storage.PreferencesKt.getIntruderTime
import app.storage.PreferencesKt.getNewIntruderCount
import app.storage.PreferencesKt.getPatternLock
import app.storage.PreferencesKt.getPinDigitsCount
import app.storage.PreferencesKt.getRecoveryMail
import app.storage.PreferencesKt.getUnlockWithFinger
import app.storage.PreferencesKt.setNewIntruderCount
import app.storage.PreferencesKt.setRecoveryMail
import app.storage.changeDigitsCount
import app.storage.hasDataConfig
import app.storage.readPin
import app.storage.runRecovery
import com.andrognito.pinlockview.PinLockListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import utils.AppLogger
import utils.ToastHelper
import utils.fadeIn
import utils.fadeOut
import app.files.FileStorage
import app.ui.DialogUtils
import databinding.ActivityPinBinding
import app.files.FileHelper
import kk.gallery.R

class PinActivity : BaseActivity() {

    private lateinit var binding: ActivityPinBinding


    // PIN logic
    private var pinEntered = false
    /**
     * Failed comparisons in this activity instance; nothing here resets it, so it keeps growing
     * across retries until the activity is recreated.
     */
    private var wrongAttempts = 0
    /**
     * Ensures the intruder counter is raised at most once per activity instance, however many
     * wrong entries follow the lockout.
     */
    private var lockoutCounted = false

    /**
     * Set while the loading-to-login fade runs and cleared when the fade-in ends, so showLoginUI
     * cannot start a second overlapping animation.
     */
    private var loginShown = false

    // Old file recovery
    private var oldFilesDetected = false
    /**
     * Blocks a second recovery run if onPinAccepted fires again, for example from biometric and
     * PIN together, before the first run's callback returns.
     */
    private var recoveryStarted = false

    // Pattern fallback
    private var fromPatternLock = false

    /**
     * Main-looper handler, so delayed PIN handling touches the binding views on the UI thread.
     */
    private val handler =   Handler(Looper.getMainLooper())

    /**
     * Holds the stored (or recovered) PIN, not the user's typing; empty means no PIN exists yet,
     * which selects the set-PIN stage.
     */
    private var enteredPin = ""
    /**
     * First entry while a new PIN is being set; empty means the next completed entry is the first
     * of the two.
     */
    private var firstPin= ""

    override fun onCreate(savedInstanceState: Bundle?) {
        setSecureMode(true)
        super.onCreate(savedInstanceState)
        binding = ActivityPinBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = ""

        // Only the presence of the extra is checked; its value is ignored.
        fromPatternLock = intent.hasExtra("fromPatternLock")
        // With the pattern lock on, the app opens on the pattern screen (the PIN stays reachable from there).
        if (!fromPatternLock && getPatternLock(this)) {
            startActivity(Intent(this, PatternActivity::class.java))
            finish()
            return
        }


        // The login views stay hidden behind the loading view until showLoginUI fades them in.
        binding.loginContent.visibility = View.GONE;
        binding.loadingContent.visibility = View.VISIBLE;
        loginShown = false

        binding.pinLockView.attachIndicatorDots(binding.indicatorDots)
        binding.pinLockView.setPinLockListener(pinListener)
        binding.pinLockView.setTextColor(ContextCompat.getColor(this, R.color.white))
        binding.indicatorDots.setIndicatorType(0)

        binding.btnPinLength.setOnClickListener { onKeypadAction(it) }
        binding.btnReset.setOnClickListener { onResetClick(it) }

        // The lookup runs on IO and resumes on Main, so updatePinDisplay below changes views on
        // the UI thread.
        lifecycleScope.launch(Dispatchers.Main) {
            enteredPin = withContext(Dispatchers.IO) {
                LockedFileDatabase.getLoginInfo(this@PinActivity)
            }
            // No stored PIN but existing data config means data from an earlier setup may be
            // present; checkOldFiles can later fill enteredPin asynchronously, after
            // updatePinDisplay has already shown the set-PIN prompt.
            if (enteredPin.isEmpty()) {
                if (hasDataConfig(this@PinActivity)) {
                    AppLogger.log("Try to check old files")
                    checkOldFiles()
                }
            }
            updatePinDisplay()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(2131623936, menu)
        // Offer switching back to the pattern only when opened from it
        menu.findItem(R.id.menu_use_pattern).isVisible = fromPatternLock
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_forgot_password -> onForgotPin()

            // The extra tells the pattern screen it was opened from here, and finishing this
            // activity leaves only one lock screen on the back stack.
            R.id.menu_use_pattern -> { val i = Intent(this, PatternActivity::class.java)
                i.putExtra("fromPinLock", true)
                startActivity(i)
                overridePendingTransition(R.anim.pl_slide_in_right, R.anim.pl_slide_out_right)
                finish()}
            R.id.menu_disable_pin -> {
                setPatternLock(false)
                val msg=getString(2131886452)
                ToastHelper.show(this, msg)}
        }
        return true
    }

    // The single PinLockListener used by the PinLockView
    private val pinListener = object : PinLockListener {
        override fun onComplete(pin: String) {
            // Handling runs 200 ms later on the main handler, not directly inside the view's
            // callback.
            handler.postDelayed({ handlePinInput(pin) }, 200)
        }

        override fun onPinChange(pinLength: Int, intermediatePin: String) {
        }

        override fun onEmpty() {
        }
    }

    // Confirm creating a new PIN, which wipes the old locked data
    private fun showResetPinDialog() {
        val title = "Caution"
        val msg = "Creating a new PIN will permanently delete all your old data. Are you sure about this?"
        val pos = "Yes"
        // All deletion runs only after the user confirms, inside a coroutine so the progress
        // dialog can show while IO work proceeds.
        DialogUtils.showConfirmDialog(this, title, msg, pos) {

            lifecycleScope.launch(Dispatchers.Main) {

                val loadingDialog =
                    ProgressDialogFragment("Please wait", "Preparing...")
                loadingDialog.show(supportFragmentManager, "")
                withContext(Dispatchers.IO) {

                    delay(300)

                    // Removes the hidden locked-files folder under every storage folder path
                    // FileStorage reports.
                    FileStorage.getFolderPaths(this@PinActivity).forEach {
                        val path = it
                        FileHelper.deleteFolder(
                            this@PinActivity,
                            "$path/.acme_gallerylocker"
                        )
                    }
                    setRecoveryMail(this@PinActivity, "")
                    // The albums and recycle bin listed the files just deleted.
                    LockedFileDatabase.getDatabase(this@PinActivity).delete("lockedfiles", null, null)
                    LockedFileDatabase.getDatabase(this@PinActivity).delete("trashtable", null, null)
                    // Clearing these makes updatePinDisplay return to the set-PIN stage and makes
                    // onPinAccepted skip recovery.
                    oldFilesDetected = false
                    enteredPin = ""
                }
                binding.btnReset.visibility = View.GONE
                updatePinDisplay()
                loadingDialog.dismiss()
            }

        }

    }

    /**
     * Not cancelable, so the user must choose: accepting re-enters checkOldFiles and asks for
     * access again, declining closes the activity.
     */
    private fun buildRecoveryDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(2131886295))
            .setMessage("We have detected some old files in your ${getString(2131886114)}. So kindly grant this access to recover it.")
            .setCancelable(false)
            .setPositiveButton(getString(2131886388)) { _, _ -> onRecoveryAccepted() }
            .setNegativeButton(getString(2131886141)) { _, _ -> onRecoveryDeclined() }
            .create()
            .show()
    }

    // Recovery dialog positive
    private fun onRecoveryAccepted() {
        checkOldFiles()
    }

    private fun onRecoveryDeclined() {
        finish()
    }

    // Ask for file access; restore the old PIN if granted, else explain why it is needed
    private fun checkOldFiles() {
        // When access is granted the old PIN is read from storage; only a non-empty result moves
        // the screen to the check stage and flags recovery for the first successful unlock. An
        // empty result leaves the set-PIN prompt in place.
        checkAllFilesAccess { isGranted ->
            if (isGranted) {
                lifecycleScope.launch(Dispatchers.Main) {
                    val pin = readPin(this@PinActivity)
                    if (pin.isNotEmpty()) {
                        AppLogger.log("data found resetting old files")
                        oldFilesDetected = true
                        enteredPin = pin
                        updatePinDisplay()
                    }
                }
            } else {
                buildRecoveryDialog()
            }

        }
    }

    // Keypad action (change digit counts)
    private fun onKeypadAction(v: View) {
        // Delegates to changeDigitsCount, which takes the keypad view, the prompt text and the
        // tapped view.
        changeDigitsCount(binding.pinLockView, binding.txtDisplay, v)
    }

    // Reset click
    private fun onResetClick(v: View) {
        showResetPinDialog()
    }

    // Forgot PIN flow
    private fun onForgotPin() {
        val recoveryMail = getRecoveryMail(this)
        // Without a recovery address there is nowhere to send the PIN, so only an explanatory
        // message is shown.
        if (recoveryMail.isEmpty()) {
            val title = getString(2131886295)
            val msg = getString(2131886461)
            DialogUtils.showMessage(this, title, msg)
            return
        }

        val title = getString(2131886295)
        val msg = getString(2131886229)
        val pos = getString(2131886492)
        DialogUtils.showConfirmDialog(this, title, msg, pos) {

            val lastMailSend= getLastMailSent(this)

            // The last send time is kept as an epoch-millisecond string; an empty value means no
            // mail has been sent, so the cooldown is skipped.
            if (lastMailSend.isNotEmpty()){

                val lastTime= lastMailSend.toLong()
                val currentTime= System.currentTimeMillis()
                val diff= currentTime-lastTime

                AppLogger.log("different :: $diff")

                // Cooldown is 10*60*1000 = 600000 ms. A mail sent 4 minutes ago gives diff 240000,
                // so the wait message is shown instead of sending.
                if (diff >10*60*1000){
                    // send mail logic (immediate)
                    if (DialogUtils.isConnected(this)) {
                        // The mailer receives enteredPin, the stored PIN, and is only called when
                        // a connection is available.
                        PinMailer.sendPinDialog(this, enteredPin)
                    }else{
                        val err=getString(2131886150)
                        DialogUtils.showError(this, err)
                    }
                }else{

                    val title = getString(2131886295)
                    val msg = getString(2131886405)

                    DialogUtils.showMessage(this, title, msg)
                }

            }else {
                // send mail logic (immediate)
                if (DialogUtils.isConnected(this)) {
                    PinMailer.sendPinDialog(this, enteredPin)
                }else{
                    val err=getString(2131886150)
                    DialogUtils.showError(this, err)
                }
            }


        }
    }

    /* -------------------------------------------------------------
       Handle PIN input logic
       ------------------------------------------------------------- */

    private fun handlePinInput(pin: String) {


        // Check stage: the stored PIN exists, so the entry is compared against it rather than
        // collected.
        if (pinEntered) {

            // Authentication stage
            if (enteredPin.equals(pin)) {
                onPinAccepted()
            } else {
                binding.txtDisplay.text = getString(R.string.wrong_pin)
                binding.pinLockView.resetPinLockView()

                // The intruder-time preference is parsed as the number of allowed misses. With a
                // value of 3, the fourth and later wrong entries ask isLockedOut, and its first
                // true answer raises the intruder count once.
                wrongAttempts++

                val intval= getIntruderTime(this).toInt()

                if (wrongAttempts > intval && !lockoutCounted) {
                    if (isLockedOut()) {
                        lockoutCounted = true
                        val cnt = getNewIntruderCount(this)
                        setNewIntruderCount(this, cnt + 1)

                    }
                }
            }
        } else {


            // Set PIN stage (first time)
            if (firstPin.isEmpty()) {
                // The length button is hidden so the confirmation entry must use the same length
                // as the first.
                firstPin = pin
                binding.txtDisplay.text = getString(R.string.renter_pin)
                binding.btnPinLength.visibility = android.view.View.GONE
                binding.pinLockView.resetPinLockView()
            } else {
                if (firstPin.equals(pin)) {

                    // Existing login info is deleted before the new PIN and a locale-formatted
                    // timestamp are inserted.
                    LockedFileDatabase.deleteLoginInfo(this@PinActivity)
                    val time= java.text.DateFormat
                        .getDateTimeInstance()
                        .format(java.util.Date())
                    LockedFileDatabase.insertLoginInfo(this@PinActivity, pin,time)

                    val msg=getString(2131886392)
                    DialogUtils.showError(this, msg)

                    onPinAccepted()
                } else {
                    // On a mismatch both entries are discarded and the user starts over from the
                    // first, with the length button back.
                    val msg=getString(2131886242)
                    DialogUtils.showError(this, msg)


                    firstPin = ""
                    binding.txtDisplay.text =  getString(R.string.enter_pin)+"("+getPinDigitsCount(this)+" Digits)";
                    binding.btnPinLength.visibility = android.view.View.VISIBLE
                    binding.pinLockView.resetPinLockView()
                }
            }
        }
    }

    private fun updatePinDisplay() {
        // Setting the view's length to the stored PIN's length makes onComplete fire after exactly
        // that many digits.
        if (enteredPin.isNotEmpty()) {
            binding.pinLockView.setPinLength(enteredPin.length)
            binding.btnPinLength.visibility = android.view.View.GONE
            binding.txtDisplay.text = getString(R.string.enter_your_pin)
            pinEntered = true
            // The login UI is revealed here only for launches that came from the pattern screen.
            if (fromPatternLock)
                showLoginUI()
        } else {
            binding.txtDisplay.text = getString(R.string.enter_pin)+"("+getPinDigitsCount(this)+" Digits)";
            binding.btnPinLength.visibility = android.view.View.VISIBLE
            pinEntered = false
        }
    }

    /* -------------------------------------------------------------
       Base activity overrides
       ------------------------------------------------------------- */

    override fun clearPinEntry() {
        super.clearPinEntry()
        binding.pinLockView.resetPinLockView()
    }

    override fun showBiometricPrompt() {

        AppLogger.log("showBiometricDialog() called")

        // Biometric unlock is offered only when the user enabled it, hardware is available and a
        // PIN is stored in the database; a PIN recovered by readPin but not yet inserted does not
        // count.
        lifecycleScope.launch(Dispatchers.Main) {

            if (!getUnlockWithFinger(this@PinActivity))
                return@launch

            if (!DialogUtils.isBiometricAvailable(this@PinActivity)) {
                return@launch
            }

            val storedPin = withContext(Dispatchers.IO) {
                LockedFileDatabase.getLoginInfo(this@PinActivity)
            }
            if (storedPin.isNotEmpty()){
                BiometricHelper(this@PinActivity)
                    .authenticate {
                        onPinAccepted()
                    }
            }
        }
    }

    override fun showLoginUI() {
        AppLogger.log("showLoginUI() called")

        if (loginShown) return

        // Only animate while the loading content is still visible
        if (binding.loadingContent.visibility == android.view.View.VISIBLE) {
            loginShown = true
            AppLogger.log("showLoginUI() called 11111111")

            // Hide Loading First
            binding.loadingContent.fadeOut(
                anim = 300
            ) {
                // Then Show Login
                binding.loginContent.fadeIn(
                    anim = 300
                ) {
                    loginShown = false
                }
            }
        }

    }

    override fun onPinAccepted() {

        // If old files were found, recovery must run first
        if (oldFilesDetected) {

            if (recoveryStarted) return

            recoveryStarted = true

            // Run recovery and track completion
            val time= java.text.DateFormat
                .getDateTimeInstance()
                .format(java.util.Date())
            // The recovered PIN is written to the database before recovery, so later launches find
            // it through getLoginInfo instead of searching for old files again.
            LockedFileDatabase.insertLoginInfo(this@PinActivity, enteredPin,time)

            // Base login continues only from the recovery callback, once recovery has finished;
            // the flag is cleared afterwards so another acceptance can run.
            runRecovery { stats ->

                // After recovery is done, continue with the normal login
                super.onPinAccepted()

                recoveryStarted = false
            }

        } else {
            // Normal login flow
            super.onPinAccepted()
        }
    }

}
