/*
 * Runs a PIN change as a small state machine driven by the PIN pad callback. onCreate loads the
 * stored PIN and asks for it. Each completed entry reaches onPinEntered after a short delay, and
 * that method uses stage and newPin to choose between checking the old PIN, taking a new one and
 * confirming it. A confirmed PIN replaces the stored login record on the IO dispatcher before a
 * message is shown and the screen closes. The adShown flag links the interstitial shown in
 * onCreate to onResume, so coming back from the ad is not treated as a normal resume.
 */
package kk.lockutils

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.gallery.folder.BaseActivity
import app.storage.LockedFileDatabase
import app.storage.PreferencesKt.getPinDigitsCount
import app.storage.changeDigitsCount
import app.storage.savePin
import com.andrognito.pinlockview.PinLockListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date
import app.ui.DialogUtils
import databinding.ActivityPinBinding
import ads.AdsHelper
import kk.gallery.R

class PinChangeActivity : BaseActivity() {
    private lateinit var binding: ActivityPinBinding
    /**
     * 0 before onCreate, 1 while the old PIN is being checked, and 2 once it has matched and a new
     * PIN is being set.
     */
    private var stage: Int = 0
    /**
     * True when onCreate showed an interstitial; onResume reads it once and then clears it.
     */
    private var adShown: Boolean = false
    private var savedPin: String = ""
    /**
     * Holds the first entry of the new PIN; while it is empty, the next entry at stage 2 counts as
     * that first entry, not as the confirmation.
     */
    private var newPin: String = ""

    private val mainHandler = Handler(Looper.getMainLooper())

    private val pinListener = object : PinLockListener {
        override fun onComplete(pin: String) {
            // Handling is posted 500 ms later on the main looper, so the last dot can be drawn
            // before the pad is reset or the screen changes.
            mainHandler.postDelayed({ onPinEntered(pin) }, 500)
        }

        override fun onEmpty() { /* No-op */
        }

        override fun onPinChange(pinLength: Int, intermediatePin: String) { /* No-op */
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPinBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        setupActionBar(supportActionBar)
        supportActionBar?.title = ""
        //init pin
        savedPin = LockedFileDatabase.getLoginInfo(this)
        //init pin view
        with(binding) {
            pinLockView.attachIndicatorDots(this.indicatorDots)
            pinLockView.setPinLockListener(pinListener)
            // The pad expects as many digits as the stored PIN has, so a four-character stored PIN
            // gives a four-digit pad for the old-PIN stage.
            pinLockView.pinLength = savedPin.length
            pinLockView.textColor = ContextCompat.getColor(this@PinChangeActivity, R.color.white)
            indicatorDots.setIndicatorType(0)
            txtDisplay.text = getString(R.string.enter_old_pin)
            // The digit-count button stays hidden until the old PIN has been verified.
            btnPinLength.visibility = View.GONE
            stage = 1
            btnPinLength.setOnClickListener { v ->
                changeDigitsCount(pinLockView, txtDisplay, v)
            }
        }
        adShown = AdsHelper.showInterstitial(this@PinChangeActivity)
    }

    override fun onResume() {
        super.onResume()
        // Lock-on-resume is turned off only for the resume that follows the interstitial, and
        // clearing adShown lets later resumes lock again.
        setLockOnResume(!adShown)
        adShown = false
    }

    override fun onStart() {
        super.onStart()
        AdsHelper.loadBanner(binding.adViewContainer, this@PinChangeActivity, true)
    }

    override fun onStop() {
        super.onStop()
        AdsHelper.releaseBanner(binding.adViewContainer)
    }

    private fun onPinEntered(pin: String) {
        // The outer branch is skipped only for a correct old PIN at stage 1, which falls through
        // to the end and moves to stage 2. A wrong old PIN at stage 1 reaches the error branch at
        // the bottom.
        if (!((savedPin == pin) && stage == 1)) {
            if (stage == 2) {
                if (newPin.isEmpty()) {
                    //new pin
                    newPin = pin
                    binding.txtDisplay.text = getString(R.string.renter_pin)
                    binding.btnPinLength.visibility = View.GONE
                    binding.pinLockView.resetPinLockView()
                    return
                }
                // On a match, the old login record is deleted and the new PIN is inserted with the
                // current date-time text, then savePin runs, all off the main thread; the message
                // and finish run back on Main only after that work ends.
                if (newPin == pin) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        withContext(Dispatchers.IO) {
                            LockedFileDatabase.deleteLoginInfo(this@PinChangeActivity)
                            //save pin
                            val date = DateFormat.getDateTimeInstance()
                                .format(Date())
                            LockedFileDatabase.insertLoginInfo(this@PinChangeActivity, pin, date)
                            //save recovery info
                            savePin(this@PinChangeActivity)
                        }
                        DialogUtils.showMessage(this@PinChangeActivity, getString(R.string.pin_changed))
                        finish()
                    }
                    return
                }
                DialogUtils.showMessage(this@PinChangeActivity, getString(R.string.pin_mismatch))
                // Clearing newPin sends the user back to the first entry of the new PIN instead of
                // asking for the confirmation again.
                newPin = ""
                binding.txtDisplay.text = getString(R.string.enter_pin) + "(" + getPinDigitsCount(this) + " Digits)"
                binding.btnPinLength.visibility = View.VISIBLE
                binding.pinLockView.resetPinLockView()
                return
            }
            // Stage stays at 1, so the next entry is checked against the stored PIN again.
            binding.txtDisplay.text = getString(R.string.enter_old_pin)
            DialogUtils.showMessage(this@PinChangeActivity, getString(R.string.wrong_pin))
            binding.pinLockView.resetPinLockView()
            return
        }
        //Enter new pin
        stage++
        binding.txtDisplay.text = getString(R.string.enter_pin) + "(" + getPinDigitsCount(this) + " Digits)"
        // Shown again at stage 2 so the length of the new PIN can be changed before it is entered.
        binding.btnPinLength.visibility = View.VISIBLE
        binding.pinLockView.resetPinLockView()
    }
}
