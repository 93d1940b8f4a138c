/*
 * Full-screen slideshow over a list of locked files handed over through SelectedFiles, starting at
 * the position passed in the intent. showNextImage resolves each file's storage root, loads the
 * image and advances currentIndex. Unless the activity is paused, it then posts slideRunnable on
 * the main handler after the saved interval, which calls showNextImage again. Tapping or zooming
 * the photo stops the timer and reveals the bars; the play button hides them and restarts the
 * timer. Past the last image an alert is shown and the activity finishes.
 */
package kk.gallery

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import databinding.ActivitySlideshowBinding
import app.gallery.folder.VaultImportActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.ui.setupWindow
import app.ui.showAlert
import app.storage.LockedFileBean
import app.storage.SelectedFiles
import app.storage.PreferencesKt.getSlideshow
import app.storage.loadImageAutoSize
import app.storage.PreferencesKt.setSlideshow
import utils.animateBottomBar
import utils.animateTopBar

class SlideshowActivity : VaultImportActivity() {
    private lateinit var binding: ActivitySlideshowBinding
    private var images = arrayListOf<LockedFileBean>()
    /**
     * Index of the next image to show, not the one on screen, because showNextImage increments it
     * after each load.
     */
    private var currentIndex = 0
    /**
     * Seconds between slides, read from preferences and multiplied by 1000 for postDelayed, e.g. 3
     * → 3000 ms.
     */
    private var intervalSeconds = 0
    private val handler = Handler(Looper.getMainLooper())

    private var isPaused = false
    /**
     * False between onPause and onResume; a load that finishes in that window does not schedule
     * the next slide.
     */
    private var isActive = true
    private val slideRunnable = Runnable { advanceSlide() }

    private var imageCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWindow(this)
        binding = ActivitySlideshowBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolBar)
        setupActionBar(supportActionBar)

        // The list is taken from the shared holder, which is then set to null; this activity keeps
        // its own reference for the rest of its life.
        images = SelectedFiles.getFileList() ?: arrayListOf()
        SelectedFiles.setFileList(null)

        currentIndex = intent.getIntExtra("position", 0)
        imageCount = images.size

        intervalSeconds = getSlideshow(this).toInt()

        // Both bars start hidden and are animated in only when the slideshow is paused.
        binding.toolBar.visibility = View.INVISIBLE
        binding.bottom.visibility = View.INVISIBLE
        binding.intervalText.text = "$intervalSeconds sec"

        binding.playButton.setOnClickListener { onPlayButtonClick(it) }
        binding.intervalButton.setOnClickListener { showIntervalDialog() }

        binding.imageview1.setOnViewTapListener { _, _, _ ->
            onPhotoTap()
        }

        binding.imageview1.setOnScaleChangeListener { _, _, _ ->
            onPhotoScale()
        }

    }

    override fun onStart() {
        super.onStart()
        // Each start shows the image at currentIndex and advances, so returning from the
        // background continues with the following image instead of repeating the last one.
        showNextImage()
    }

    private fun onPlayButtonClick(view: View) {
        if (isPaused) {
            isPaused = false
            // Resuming waits a full interval before advancing, so the current image stays up
            // first.
            handler.postDelayed(slideRunnable, (intervalSeconds * 1000).toLong())
            animateTopBar(binding.toolBar, false)
            animateBottomBar(binding.bottom, false)
        }
    }

    private fun showIntervalDialog() {
        val itemList = resources.getStringArray(R.array.slide_options)
        val itemValues = resources.getStringArray(R.array.interval_slide_array)
        // indexOf gives -1 when the stored value is not in the array, and the dialog then opens
        // with no item checked.
        val currentIndex = itemValues.indexOf(intervalSeconds.toString())

        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.slideshow_interval))
            .setSingleChoiceItems(itemList, currentIndex) { dialog, index ->
                intervalSeconds = itemValues[index].toInt()
                // The new interval is saved and used by the next post; a slide already scheduled
                // keeps its old delay.
                setSlideshow(this, itemValues[index])
                binding.intervalText.text =
                    "$intervalSeconds sec"

                dialog.dismiss()
            }
            .create().show()
    }

    private fun onPhotoTap() {
        if (!isPaused) {
            isPaused = true
            handler.removeCallbacks(slideRunnable)
            animateTopBar(binding.toolBar, true)
            animateBottomBar(binding.bottom, true)
        }
    }

    private fun onPhotoScale() {
        if (!isPaused) {
            isPaused = true
            // Zooming pauses exactly like a tap, so a zoomed image stays on screen until play is
            // pressed.
            handler.removeCallbacks(slideRunnable)
            animateTopBar(binding.toolBar, true)
            animateBottomBar(binding.bottom, true)
        }
    }


    private fun showNextImage() {

        lifecycleScope.launch(Dispatchers.Main) {
            // With 4 images, currentIndex is 4 after the fourth load, so the next call shows the
            // completion alert and finishes.
            if (currentIndex >= imageCount) {
                showAlert(
                    this@SlideshowActivity,
                    R.string.slideshow_completed
                )
                finish()
                return@launch
            }

            // The storage root is looked up per image by fileId, and the file is read from the
            // hidden locker folder inside that root.
            val lockerRoot = findLockerRootSuspend(images[currentIndex].fileId)
            val imagePath = "$lockerRoot/.acme_gallerylocker/${images[currentIndex].fileId}"
            loadImageAutoSize(imagePath, binding.imageview1)

            currentIndex++
            if (isActive && !isPaused) {
                handler.postDelayed(slideRunnable, (intervalSeconds * 1000).toLong())
            }
        }
    }

    private fun advanceSlide() {
        showNextImage()
    }

    override fun onPause() {
        super.onPause()
        isActive = false
        handler.removeCallbacks(slideRunnable)
    }

    override fun onResume() {
        super.onResume()
        isActive = true
        setSecureMode(true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        lifecycleScope.launch(Dispatchers.Main) {
            // The field already points at the next image; the one on screen is before it.
            val currentIndex = (this@SlideshowActivity.currentIndex - 1).coerceAtLeast(0)
            // After the image at index 2 is loaded the field is 3, so index 2 is reloaded;
            // coerceAtLeast keeps the index at 0 before any load.
            val lockerRoot = findLockerRootSuspend(images[currentIndex].fileId)
            val imagePath = "$lockerRoot/.acme_gallerylocker/${images[currentIndex].fileId}"
            loadImageAutoSize(imagePath, binding.imageview1)
        }
    }

}
