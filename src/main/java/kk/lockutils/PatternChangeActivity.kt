/*
 * Lets the user set a new unlock pattern by drawing it twice on a 3×3 grid. The listener sends
 * each finished drawing of at least 4 dots to one of two helpers, picked by the shared stage
 * field. The first drawing's string is kept in savedPattern. The second drawing is compared with
 * it: a mismatch resets to the first stage, while a match saves the pattern on the IO dispatcher,
 * shows a message and closes the activity. An interstitial ad shown in onCreate stops the next
 * onResume from asking for the lock.
 */
package kk.lockutils

import android.os.Bundle
import app.gallery.folder.BaseActivity
import app.storage.savePattern
import androidx.lifecycle.lifecycleScope
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.andrognito.patternlockview.utils.ResourceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import utils.AppLogger
import app.ui.showMessage
import app.ui.showMessageRes
import databinding.ActivityPatternChangeBinding
import ads.AdsHelper
import kk.gallery.R

class PatternChangeActivity : BaseActivity() {
    private lateinit var binding: ActivityPatternChangeBinding
    private var adShown = false
    /**
     * CONTINUE means the next drawing is the first one, and CONFIRM means it is the repeat.
     */
    private var stage = Stage.CONTINUE
    /**
     * String form of the first drawing, compared with the second; resetState sets it back to
     * empty.
     */
    private var savedPattern = ""

    private val patternListener = object : PatternLockViewListener {
        override fun onProgress(progressPattern: MutableList<PatternLockView.Dot>) = Unit

        override fun onStarted() {
            binding.patternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT)
            if (stage == Stage.CONTINUE) {
                binding.statusText.text = getString(R.string.draw_your_pattern)
            } else {
                binding.statusText.setText(R.string.draw_your_pattern_again)
            }
        }

        override fun onCleared() {
            AppLogger.log("Pattern has been cleared")
        }

        override fun onComplete(pattern: MutableList<PatternLockView.Dot>) {
            // Reads the view's own pattern, not the callback argument. With 3 dots the drawing is
            // cleared and the stage stays the same, so the user redraws at that step.
            if (binding.patternLockView.pattern.size >= 4) {
                if (stage == Stage.CONTINUE) {
                    storeFirstPattern()
                } else {
                    checkPatternAndFinish()
                }
            } else {
                binding.statusText.setText(R.string.pattern_is_too_short)
                binding.patternLockView.clearPatternWithDelay()
            }
        }
    }

    /**
     * Runs on the main dispatcher so the view and toasts can be touched, with only the save moved
     * to IO.
     */
    private fun checkPatternAndFinish() {
        lifecycleScope.launch(Dispatchers.Main) {
            val pattern = PatternLockUtils.patternToString(binding.patternLockView, binding.patternLockView.pattern)

            // Bandingkan pola pertama dengan konfirmasi
            if (pattern != savedPattern) {
                // Pola tidak cocok
                showMessageRes(R.string.pattern_do_not_match_again_create_pattern)

                // Menampilkan pola sebagai salah untuk memberikan umpan balik visual
                binding.patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG)

                // Reset state
                resetState()
                return@launch
            }

            // Menyimpan pola (hanya jika sebelumnya cocok dan dikonfirmasi)
            withContext(Dispatchers.IO) {
                // The explicit receiver is needed because inside withContext "this" is the
                // coroutine scope, not the activity.
                this@PatternChangeActivity.savePattern(pattern)
            }

            val message = getString(R.string.new_pattern_created_successfully)
            showMessage(message)

            // Setel status "pola telah dibuat" untuk aktivitas "buat"
            if (intent.hasExtra("from") && intent.getStringExtra("from") == "create") {
                setPatternLock(true)
            }

            // Selesaikan aktivitas
            finish()
        }
    }

    // Fungsi untuk mereset state
    private fun resetState() {
        stage = Stage.CONTINUE

        binding.patternLockView.isInStealthMode = false  // Pastikan mode pola kembali ke yang semula (tidak dalam mode stealth)

        binding.patternLockView.clearPatternWithDelay()
        binding.statusText.text = getString(R.string.draw_your_pattern)  // Mengubah kembali teks status
        savedPattern = ""
    }

    private fun storeFirstPattern() {
        // The stage changes before the pattern is read, so the next completed drawing goes to
        // checkPatternAndFinish.
        stage = Stage.CONFIRM

        val pattern = PatternLockUtils.patternToString(binding.patternLockView, binding.patternLockView.pattern)
        savedPattern = pattern
        if (pattern.isEmpty()) return

        // Prompts for the repeat and clears the grid for the second drawing.
        binding.statusText.setText(R.string.draw_your_pattern_again)
        binding.patternLockView.clearPatternWithDelay()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPatternChangeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        setupActionBar(supportActionBar)
        supportActionBar?.title = ""

        binding.statusText.text = getString(R.string.draw_your_pattern)
        // Three dots per side gives nine dots; the 4-dot minimum in onComplete applies to this
        // grid.
        binding.patternLockView.dotCount = 3
        binding.patternLockView.setDotNormalSize(
            ResourceUtils.getDimensionInPx(this, R.dimen.dot_size).toInt())
        binding.patternLockView.setDotSelectedSize(
            ResourceUtils.getDimensionInPx(this, R.dimen.dot_size_select).toInt())
        binding.patternLockView.pathWidth =
            ResourceUtils.getDimensionInPx(this, R.dimen.path_width).toInt()
        binding.patternLockView.isAspectRatioEnabled = true
        binding.patternLockView.aspectRatio =
            PatternLockView.AspectRatio.ASPECT_RATIO_HEIGHT_BIAS
        binding.patternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT)
        binding.patternLockView.dotAnimationDuration = 150
        binding.patternLockView.pathEndAnimationDuration = 100
        binding.patternLockView.correctStateColor =
            ResourceUtils.getColor(this, R.color.theme_primary)
        binding.patternLockView.isInStealthMode = false
        binding.patternLockView.isTactileFeedbackEnabled = false
        binding.patternLockView.isInputEnabled = true
        binding.patternLockView.addPatternLockListener(patternListener)

        // Keeps whether the interstitial was shown, so the resume that follows the ad does not
        // count as a return that needs the lock.
        adShown = AdsHelper.showInterstitial(this)
    }

    override fun onResume() {
        super.onResume()
        // After an ad, this passes false once. The flag is then cleared, so every later resume
        // passes true.
        setLockOnResume(!adShown)
        adShown = false
    }

    override fun onStart() {
        super.onStart()
        // The banner loaded here is released in onStop, so each start and stop pair handles one
        // banner.
        AdsHelper.loadBanner(binding.adViewContainer, this, true)
    }

    override fun onStop() {
        super.onStop()
        AdsHelper.releaseBanner(binding.adViewContainer)
    }

    private enum class Stage { CONFIRM, CONTINUE }

}
