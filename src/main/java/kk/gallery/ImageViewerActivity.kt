/*
 * Shows a list of locked images in a swipeable pager and lets the user act on the image on screen:
 * move it to another folder, delete or trash it, unlock it into a visible folder, share a copy,
 * crop it or start a slideshow. The image list arrives through SelectedFiles and the folder names
 * through intent extras, both read in onCreate. Each action works on images at currentPosition,
 * which the pager callback keeps current. Every action that removes an item goes through
 * removeCurrentImage, then either finishes or rebuilds the adapter with loadImageList. Pinch zoom
 * turns pager swiping off, and taps fade the toolbar and bottom bar in and out.
 */
package kk.gallery

import android.content.DialogInterface
import android.graphics.PointF
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.gallery.folder.VaultImportActivity
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import databinding.ImageItemBinding
import databinding.ImageViewerBinding
import app.storage.ProgressDialogFragment
import ads.AdsHelper
import app.files.FileHelper
import app.files.FileStorage
import app.ui.newIntent
import app.ui.scanMediaFile
import app.ui.setupWindow
import app.ui.shareFiles
import app.ui.showDialog
import app.ui.showToast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.storage.LockedFileBean
import app.storage.LockedFileDatabase
import app.storage.SelectedFiles
import app.storage.PreferencesKt.getTrashEnabled
import app.storage.loadImageWithCallback
import app.storage.showLargeImage
import utils.fadeToolbar
import utils.fadeView
import utils.isGifFile

class ImageViewerActivity : VaultImportActivity() {
    /**
     * The activity's own working list; removeCurrentImage shrinks it, and the adapter only gets a
     * copy of it.
     */
    private var images: ArrayList<LockedFileBean> = ArrayList()
    private var folderNames: ArrayList<String> = ArrayList()
    /**
     * Index into images of the page on screen; the pager callback sets it and removeCurrentImage
     * clamps it after a removal.
     */
    private var currentPosition: Int = 0
    /**
     * Result of showing the interstitial in onCreate; onResume reads it once and then clears it.
     */
    private var adShown = false
    private lateinit var binding: ImageViewerBinding

    /**
     * Builds a new adapter over a copy of images, so later removals from images do not change the
     * list a live adapter is drawing from. The pager is then moved to currentPosition without
     * animation, which keeps the user near the removed item after a reload.
     */
    private suspend fun loadImageList() {
        val localImages = withContext(Dispatchers.IO) { ArrayList(images) }
        binding.viewPager.adapter = ImageAdapter(localImages)
        binding.viewPager.setCurrentItem(currentPosition, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setupWindow()
        binding = ImageViewerBinding.inflate(layoutInflater)
        val view = binding.getRoot()
        setContentView(view)
        setSupportActionBar(binding.toolBar)
        setupActionBar(getSupportActionBar())
        // The extras and the shared list are read off the main thread, and the view work waits
        // until they are set, so the listeners and adapter never see the empty default lists.
        lifecycleScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                folderNames = intent.getStringArrayListExtra("all_folders") ?: ArrayList()
                images = SelectedFiles.getFileList() ?: ArrayList()
                // Clears the shared list after taking it, so it is not held or reused by the next
                // screen that reads SelectedFiles; the slideshow action fills it again.
                SelectedFiles.setFileList(null)

                currentPosition = intent.getIntExtra("position", 0)
            }
            setupClickListeners()
            loadImageList()
            // The tag holds the toolbar mode that toggleToolbarVisibility reads; it starts as
            // interactive, with the bars shown.
            binding.viewPager.setTag(VIEW_PAGER_INTERACTIVE_MODE)
            binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override
                fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    currentPosition = position
                }
            })
        }
        // The interstitial is requested at once, before the list has loaded, and its result
        // decides whether the next onResume locks the screen.
        adShown = AdsHelper.showInterstitial(this)
    }

    private fun setupClickListeners() {
        binding.moveVault.setOnClickListener {
            lifecycleScope.launch(Dispatchers.Main) {
                // The success dialog is built inside the moveItemToVault callback, so it only
                // shows once that call has run its callback; accepting it starts runDeleteFlow.
                moveItemToVault(images.get(currentPosition).fileId) {
                    val message = java.lang.String.format(
                        getString(R.string.move_vault_success_msg), 1
                    )
                    this@ImageViewerActivity.showDialog(
                        title = getString(R.string.delete_file_import),
                        message = message,
                        positiveButtonTitle = getString(R.string.delete_file_import),
                        positiveCallback = {
                            runDeleteFlow()
                        }
                    )
                }
            }
        }
        binding.moveOutside.setOnClickListener { this.runShareFlow() }
        binding.moveLockFiles.setOnClickListener {
            // With no folder names there is nothing to choose, so the button does nothing.
            if (this.folderNames.isEmpty()) {
                return@setOnClickListener
            }
            MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.move_files))
                .setItems(
                    this.folderNames.toTypedArray(),
                    DialogInterface.OnClickListener { dialogInterface, which ->
                        lifecycleScope.launch(Dispatchers.Main) {
                            withContext(Dispatchers.IO) {
                                // Re-files the current image under the chosen folder name in the
                                // database; which is the index of the tapped entry in the array
                                // built from folderNames.
                                LockedFileDatabase.updateLockedFilePath(
                                    this@ImageViewerActivity,
                                    folderNames.get(which),
                                    images.get(currentPosition).fileId
                                )
                            }
                            // The same result code is set by every flow that changes the list, so
                            // the caller can refresh.
                            setResult(1235)

                            // removeCurrentImage returns false when the list is now empty, so the
                            // viewer closes instead of showing an empty pager.
                            if (!removeCurrentImage()) {
                                finish()
                                return@launch
                            }
                            loadImageList()
                        }
                    })
                .create()
                .show()
        }
        binding.delete.setOnClickListener {
            lifecycleScope.launch(Dispatchers.Main) {
                // Same pattern as the move button: the callback shows a confirm dialog, and
                // accepting it runs runUnlockFlow.
                moveItemToVault(images.get(currentPosition).fileId) {
                    val message = java.lang.String.format(
                        getString(R.string.unlock_vault_success_msg), 1
                    )
                    this@ImageViewerActivity.showDialog(
                        title = getString(R.string.unlock),
                        message = message,
                        positiveButtonTitle = getString(R.string.unlock),
                        positiveCallback = {
                            runUnlockFlow()
                        }
                    )
                }
            }
        }
    }

    private fun runDeleteFlow() {
        lifecycleScope.launch(Dispatchers.Main) {
            val progressDialog = ProgressDialogFragment(
                getString(R.string.processing),
                getString(R.string.please_wait)
            )
            progressDialog.show(supportFragmentManager, "")
            // Removes the database row first. With trash off, the stored file named by fileId is
            // deleted from disk; with trash on, the bean goes into the trash table instead. The
            // value of removeCurrentImage is returned, so it is true while images remain.
            val shouldFinish = withContext(Dispatchers.IO) {
                val activity = this@ImageViewerActivity
                LockedFileDatabase.deleteLockedFileById(
                    activity, images.get(currentPosition).fileId
                )
                if (!getTrashEnabled(activity)) {
                    val lockerRoot = activity.findLockerRoot(images.get(currentPosition).fileId)
                    FileHelper.deleteFile(
                        activity,
                        lockerRoot + "/.acme_gallerylocker/" + images.get(currentPosition).fileId
                    )
                } else {
                    LockedFileDatabase.insertTrashFile(activity, images.get(currentPosition))
                }
                removeCurrentImage()
            }
            // The dialog is dismissed and the result set before the check, so they happen whether
            // the viewer closes or reloads.
            progressDialog.dismiss()
            this@ImageViewerActivity.showToast(getString(R.string.import_vault_success))
            setResult(1235)

            if (!shouldFinish) {
                finish()
                return@launch
            }
            loadImageList()
        }
    }

    private fun runUnlockFlow() {
        MainScope().launch(Dispatchers.Main) {
            val progressDialog = ProgressDialogFragment(
                getString(R.string.processing),
                getString(2131886484)
            )
            progressDialog.show(supportFragmentManager, "")
            // Returns false when the target folder could not be created, and in that case nothing
            // is deleted or moved. Otherwise the value comes from removeCurrentImage, as in the
            // delete flow.
            val hasRemaining = withContext(Dispatchers.IO) {
                val activity = this@ImageViewerActivity
                val lockerRoot = activity.findLockerRoot(images.get(currentPosition).fileId)
                // The unlocked copy goes to UnLocked_files under the same locker root, in a
                // subfolder named after the image's folderName.
                val unlockedDir = File(
                    lockerRoot + "/UnLocked_files/" + images.get(currentPosition).folderName
                )
                if (!unlockedDir.exists()) {
                    FileHelper.createDirectory(activity, unlockedDir)
                }
                if (!unlockedDir.exists()) {
                    return@withContext false
                }
                LockedFileDatabase.deleteLockedFileById(
                    activity, images.get(currentPosition).fileId
                )
                // The stored file, named by fileId, is moved out under its display fileName, so
                // the unlocked file gets back a readable name.
                FileHelper.moveFile(
                    activity,
                    lockerRoot + "/.acme_gallerylocker/" + images.get(currentPosition).fileId,
                    unlockedDir.getAbsolutePath() + "/" + images.get(currentPosition).fileName
                )
                // A short pause between the move and the media scan of the new path.
                delay(500L)
                activity.scanMediaFile(
                    unlockedDir.getAbsolutePath() + "/" + images.get(currentPosition).fileName
                )
                removeCurrentImage()
            }
            progressDialog.dismiss()
            this@ImageViewerActivity.showToast(getString(2131886468))
            setResult(1235)

            // A false here covers both the folder failing to be created and the list now being
            // empty, so either one closes the viewer.
            if (!hasRemaining) {
                finish()
                return@launch
            }
            loadImageList()
        }
    }

    /**
     * Removes the item on display. Returns false once the list is empty, which callers take as the
     * cue to finish.
     * After the last item, the one before it is current.
     */
    private fun removeCurrentImage(): Boolean {
        // Worked example: with 3 items and position 2, the list drops to 2 and position becomes
        // min(2, 1) = 1. With 1 item at position 0, the list empties, position becomes -1 and the
        // call returns false, so callers must not index images after that.
        images.removeAt(currentPosition)
        currentPosition = minOf(currentPosition, images.size - 1)
        return images.isNotEmpty()
    }

    private fun runShareFlow() {
        lifecycleScope.launch(Dispatchers.Main) {
            val progressDialog = ProgressDialogFragment(
                getString(R.string.processing), getString(R.string.export_vault)
            )
            progressDialog.show(supportFragmentManager, "")

            // Copies the stored file into a share folder under its readable fileName, then wraps
            // that copy in a FileProvider uri whose authority is the package name, so the
            // receiving app can read it without seeing the locker path.
            val fileUri = (withContext(
                Dispatchers.IO
            ) {
                val activity = this@ImageViewerActivity

                val lockerRoot = activity.findLockerRoot(images.get(currentPosition).fileId)
                val cacheDir = File(
                    FileStorage.getRootPath(activity) + "/.acme_gallerylocker/share"
                )
                cacheDir.mkdirs()
                FileHelper.copyFile(
                    lockerRoot + "/.acme_gallerylocker/" + images.get(
                        currentPosition
                    ).fileId, cacheDir.getAbsolutePath() + "/" + images.get(
                        currentPosition
                    ).fileName
                )
                FileProvider.getUriForFile(
                    activity, getPackageName(), File(
                        cacheDir.getAbsolutePath() + "/" + images.get(currentPosition).fileName
                    )
                )
            })

            progressDialog.dismiss()
            // Lock-on-resume is turned off before handing the uri to the share sheet, as before
            // starting the crop and slideshow screens.
            setLockOnResume(false)
            this@ImageViewerActivity.shareFiles(uris = listOf(fileUri))
        }
    }

    /**
     * Draws one page per item from the snapshot handed in by loadImageList, not from the
     * activity's live list.
     */
    inner class ImageAdapter(localImages: ArrayList<LockedFileBean>) :
        RecyclerView.Adapter<ImageAdapter.ImageViewHolder>() {
        private val images = localImages

        inner class ImageViewHolder
        constructor(bind: ImageItemBinding) : RecyclerView.ViewHolder(bind.getRoot()) {
            val binding = bind
            // The job loading this holder's current image, kept so the next bind can cancel it.
            var load: Job? = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            val itemBinding = ImageItemBinding.inflate(layoutInflater, parent, false)
            return ImageViewHolder(itemBinding)
        }

        override fun getItemCount(): Int {
            return this.images.size
        }

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            this.bindItem(holder, position)
        }

        fun bindItem(holder: ImageViewHolder, position: Int) {
            val item = this.images.get(position)
            // A recycled holder's earlier load is cancelled, so it can't show the previous item.
            holder.load?.cancel()
            holder.load = this@ImageViewerActivity.lifecycleScope.launch(Dispatchers.Main) {
                val activity = this@ImageViewerActivity
                // The locker root is looked up inside the coroutine because the suspending lookup
                // cannot run on the bind call itself.
                val lockerRoot = activity.findLockerRootSuspend(item.fileId)
                // GIFs go to the PhotoView with a tap and scale listener; every other file goes to
                // the subsampling view with a click and scale listener. Both load from the stored
                // path built from fileId, and each hides the other view so a recycled holder shows
                // only one.
                if (isGifFile(item.fileName)) {
                    holder.binding.imagePhoto.visibility = View.GONE
                    holder.binding.imageGif.visibility = View.VISIBLE
                    activity.loadImageWithCallback(
                        lockerRoot + "/.acme_gallerylocker/" + item.fileId,
                        holder.binding.imageGif
                    ) {
                        // The spinner is hidden only when the loader calls back, so it stays up
                        // while the image is decoding.
                        holder.binding.loadingIndicator.visibility = View.GONE
                    }
                    holder.binding.imageGif.setOnViewTapListener { view, x, y ->
                        toggleToolbarVisibility()
                    }
                    attachPhotoScaleListener(holder.binding.imageGif)
                } else {
                    holder.binding.imagePhoto.visibility = View.VISIBLE
                    holder.binding.imageGif.visibility = View.GONE
                    activity.showLargeImage(
                        lockerRoot + "/.acme_gallerylocker/" + item.fileId,
                        holder.binding.imagePhoto
                    ) {
                        holder.binding.loadingIndicator.visibility = View.GONE
                    }
                    holder.binding.imagePhoto.setOnClickListener {
                        toggleToolbarVisibility()
                    }
                    attachScaleListener(holder.binding.imagePhoto)
                }
            }
        }
    }

    /**
     * Worked example: with a minimum scale of 2.0 the threshold is 2.0 + 2.0 × 0.05 = 2.1, so
     * swiping between pages works up to 2.1 and is blocked once the image is zoomed past it,
     * leaving drags to pan the image.
     */
    private fun attachScaleListener(imageView: SubsamplingScaleImageView) {
        imageView.setOnStateChangedListener(object :
            SubsamplingScaleImageView.OnStateChangedListener {
            override fun onScaleChanged(newScale: Float, origin: Int) {
                val minScale = imageView.getMinScale()
                val threshold = minScale + minScale * FIVE_PERCENT_PAGER_ENABLED_THRESHOLD
                this@ImageViewerActivity.binding.viewPager.setUserInputEnabled(newScale <= threshold)
            }

            // Only scale matters for paging, so centre changes are ignored.
            override fun onCenterChanged(newCenter: PointF?, origin: Int) {
            }
        })
    }

    private fun attachPhotoScaleListener(photoView: PhotoView) {
        // Re-checks on every scale change and enables pager swiping only while the comparison
        // holds.
        photoView.setOnScaleChangeListener { scaleFactor, focusX, focusY ->
            this@ImageViewerActivity.binding.viewPager
                .setUserInputEnabled(photoView.scale <= 1 + photoView.scale * FIVE_PERCENT_PAGER_ENABLED_THRESHOLD)
        }
    }

    private fun toggleToolbarVisibility() {
        // The tag holds one of the two mode constants, read back through its string form.
        // Interactive mode fades the bars out and switches to non-interactive; any other value
        // fades them back in and switches to interactive.
        if (binding.viewPager.getTag().toString().toInt() == VIEW_PAGER_INTERACTIVE_MODE) {
            binding.viewPager.setTag(VIEW_PAGER_NON_INTERACTIVE_MODE)
            binding.toolBar.fadeToolbar(false)
            binding.bottomLayout.fadeView(false)
        } else {
            binding.viewPager.setTag(VIEW_PAGER_INTERACTIVE_MODE)
            binding.toolBar.fadeToolbar(true)
            binding.bottomLayout.fadeView(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.image_viewer_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.action_edit -> {
                lifecycleScope.launch(Dispatchers.Main) {
                    setLockOnResume(false)

                    val activity = this@ImageViewerActivity
                    // The edit reads the stored file and writes to a new path named by the current
                    // time in milliseconds. The same time string is passed as the crop file name,
                    // so the output file and that name match.
                    val lockerRoot = activity.findLockerRootSuspend(images.get(currentPosition).fileId)
                    val filePath = lockerRoot + "/.acme_gallerylocker/" + images.get(currentPosition).fileId
                    val currentTimeMillis = java.lang.System.currentTimeMillis().toString()
                    val outputPath =
                        FileStorage.getRootPath(activity) + "/.acme_gallerylocker/" + currentTimeMillis

                    val intent = activity.newIntent(
                        CropperActivity::class.java
                    )
                    intent.putExtra("filePath", filePath)
                    intent.putExtra("outputPath", outputPath)
                    intent.putExtra("crop_file_name", currentTimeMillis)
                    // The crop result code goes to handleResultCode.
                    launchForResult(intent) { result -> handleResultCode(result.resultCode) }
                }
            }

            R.id.action_play -> {
                this.setLockOnResume(false)
                val intent2 = this.newIntent(
                    SlideshowActivity::class.java
                )
                // Hands the list to the slideshow through SelectedFiles, the same channel onCreate
                // reads its own list from.
                SelectedFiles.setFileList(images)
                intent2.putExtra("position", currentPosition)
                launchForResult(intent2) { result -> this.handleResultCode(result.resultCode) }
            }
        }
        // Both handled items still fall through to the superclass, so its return value is what the
        // menu receives.
        return super.onOptionsItemSelected(item)
    }

    protected override fun onResume() {
        super.onResume()
        // Right after the interstitial reported it was shown, this resume skips locking; adShown
        // is then cleared so later resumes lock again.
        setLockOnResume(!adShown)
        adShown = false
    }

    companion object {
        private const val VIEW_PAGER_NON_INTERACTIVE_MODE = 2
        private const val VIEW_PAGER_INTERACTIVE_MODE = 1
        /**
         * Fraction of the minimum scale that still counts as unzoomed for paging.
         */
        private const val FIVE_PERCENT_PAGER_ENABLED_THRESHOLD = 0.05f
    }
}
