/*
 * Runs the locked gallery screen: a two-page pager of FolderFragment pages, with photos at
 * position 0 and videos at position 1, plus a floating action menu, an options menu and purchase
 * handling. On creation it loads the locked image and video folder paths off the main thread. It
 * then shows the intruder view or counts toward a notifications prompt, and only after that
 * attaches the pager adapter and tab titles. Menu and FAB actions open other screens through
 * launchForResult, and most of them call setLockOnResume(false) first. imageDirs and videoDirs are
 * cached lists that the default-album and camera paths both read and append to.
 */
package kk.gallery

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.gallery.folder.FolderFragment
import app.gallery.folder.VaultImportActivity
import app.storage.BillingManager
import app.storage.FabMenuController
import app.storage.savePin
import app.storage.GdprConsentController
import app.storage.LockedFileBean
import app.storage.LockedFileDatabase
import app.storage.PreferencesKt.getNewIntruderCount
import app.storage.PreferencesKt.getSortOrder
import app.storage.PreferencesKt.getStatus
import app.storage.PreferencesKt.getValue
import app.storage.PreferencesKt.setPinAlreadyCreated
import app.storage.PreferencesKt.setSortOrder
import app.storage.PreferencesKt.setStatus
import app.storage.PreferencesKt.setValue
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kk.settings.IntruderViewActivity
import kk.settings.SettingsActivity
import app.files.FileHelper
import app.files.FileStorage
import dialogs.InfoDialog
import dialogs.PurchaseDialog
import utils.AppLogger
import app.ui.getPremium
import app.ui.shareText
import app.ui.openNotificationSettings
import app.ui.DialogUtils
import databinding.ActivityLockedGalleryBinding
import ads.AdsHelper
import java.io.File
import java.io.IOException

/**
 * Extends VaultImportActivity and overrides its handleBackPressed; launchForResult,
 * setLockOnResume and requestCameraPermission are called here but not defined in this class.
 */
class LockedGalleryActivity : VaultImportActivity() {
    private lateinit var binding: ActivityLockedGalleryBinding
    /**
     * Built in onCreate before anything can press back, since handleBackPressed reads it without a
     * null check.
     */
    private lateinit var fabHelper: FabMenuController

    /**
     * These stay null until the pager creates that page, or restores it under its tag ("f" and the
     * position) after a recreation. Every call through them uses ?. and does nothing before then.
     */
    private var imageFragment: FolderFragment? = null
        get() = field ?: supportFragmentManager.findFragmentByTag("f0") as FolderFragment?
    private var videoFragment: FolderFragment? = null
        get() = field ?: supportFragmentManager.findFragmentByTag("f1") as FolderFragment?

    private var billingManager: BillingManager? = null
    /**
     * Assigned in onCreateOptionsMenu; the purchase callback and the menu coroutine both use ?.
     * because either may run while it is still null.
     */
    private var premiumMenuItem: MenuItem? = null

    /**
     * Used only to delay opening the intruder screen.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Replaced by the IO load in setupViewPager and appended to by openDefaultAlbum and
     * setCaptureAsImage. The contains checks on these lists decide whether a folder record is
     * inserted into the database.
     */
    private var imageDirs: ArrayList<String> = ArrayList()
    private var videoDirs: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLockedGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(getString(R.string.gallerylocker))

        fabHelper = FabMenuController(binding.fabInclude) { id -> handleFabAction(id) }

        // The callback re-checks the purchase state and hides the premium menu item once the
        // purchase is recorded.
        billingManager = BillingManager(this) { // on purchase complete
            AppLogger.log("Purchase flow finished")
            lifecycleScope.launch(Dispatchers.Main) {
                premiumMenuItem?.let { it.isVisible = !DialogUtils.isPurchased(this@LockedGalleryActivity) }
            }
        }

        // Runs on every creation of this screen, so the pin-created flag is set to true each time.
        setPinAlreadyCreated(this, true)
        lifecycleScope.launch(Dispatchers.Main) { savePin(this@LockedGalleryActivity) }

        // Returns at once; the adapter is attached later inside the coroutine, so imageFragment
        // and videoFragment stay null until the folder paths have loaded.
        setupViewPager()

        // Constructed only for its side effects; no reference to it is kept.
        GdprConsentController(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_locked_gallery, menu)
        premiumMenuItem = menu.findItem(R.id.idpurchase)
        lifecycleScope.launch(Dispatchers.Main) {
            // Hides the item when the user has already purchased or when getPremium() is false;
            // otherwise the visibility from the menu resource is kept.
            if (DialogUtils.isPurchased(this@LockedGalleryActivity) || !getPremium()) {
                premiumMenuItem?.let { it.isVisible = false }
            }
        }
        return true
    }

    override fun onDestroy() {
        // Uses MainScope rather than lifecycleScope because lifecycleScope is cancelled when the
        // activity is destroyed, which could stop the deletion of the share folder before it
        // starts.
        MainScope().launch(Dispatchers.IO) {
            FileHelper.delete(File(FileStorage.getRootPath(this@LockedGalleryActivity) + "/.acme_gallerylocker/share"))
        }
        AdsHelper.release()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every branch, including the else branch, ends at the final return true, so the result of
        // super.onOptionsItemSelected is discarded.
        when (item.itemId) {
            R.id.idsort -> showViewOptionsDialog()
            R.id.idpurchase -> showLockStatus()
            R.id.idlanguage -> {
                setLockOnResume(false); launchForResult(DialogUtils.newIntent(this@LockedGalleryActivity, SettingsActivity::class.java)) { r -> handleResultCode(r.resultCode) }
            }
            R.id.idrateapp -> {
                setLockOnResume(false); shareText(this@LockedGalleryActivity, getString(R.string.rate_app_txt))
            }
            R.id.id_my_apps -> {
                setLockOnResume(false); openNotificationSettings(this@LockedGalleryActivity); setStatus(this@LockedGalleryActivity, true)
            }
            R.id.idhelp -> InfoDialog(this@LockedGalleryActivity)
            R.id.idrecycle -> {
                setLockOnResume(false); launchForResult(DialogUtils.newIntent(this@LockedGalleryActivity, RecyclePinActivity::class.java)) { r -> handleResultCode(r.resultCode) }
            }
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun handleBackPressed() {
        // Back first collapses an open FAB menu and consumes the press; the screen is handled by
        // the superclass only when the menu is closed.
        if (fabHelper.isExpanded()) { fabHelper.hideMenu(); return }
        super.handleBackPressed()
    }

    private fun setupViewPager() {
        lifecycleScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // The "image" and "video" labels pick which kind of locked folder each list holds.
                imageDirs = LockedFileDatabase.getLockedFolderPaths(this@LockedGalleryActivity, "image")
                videoDirs = LockedFileDatabase.getLockedFolderPaths(this@LockedGalleryActivity, "video")
            }

            // Runs after the folder paths load but before the adapter exists, so the intruder
            // screen or notification prompt can appear before the tabs are filled.
            checkPermissions()

            binding.viewPager.adapter = TabPagerAdapter(this@LockedGalleryActivity)

            // The adapter must be set before attach(), because TabLayoutMediator throws if the
            // ViewPager2 has no adapter when it is attached.
            TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
                setTabTitle(tab, position)
            }.attach()
        }
    }

    private fun setTabTitle(tab: TabLayout.Tab, position: Int) {
        // Position 0 is titled Photos and every other position Videos, matching the adapter's two
        // pages.
        tab.text = if (position == 0) "Photos" else "Videos"
    }

    private fun checkPermissions() {
        // When there is at least one new intruder record, the intruder screen opens after 500 ms
        // and the notification prompt is skipped on that creation.
        if (getNewIntruderCount(this@LockedGalleryActivity) >= 1) {
            mainHandler.postDelayed({ openIntruderView() }, 500)
        } else {
            showPermissionDialog()
        }
    }

    private fun showPermissionDialog() {
        // Once the status flag is true, which granting sets, the prompt never shows again.
        // Otherwise each call below 8 adds one: a stored 5 becomes 6. At exactly 8 the dialog
        // shows without changing the value, so dismissing it without a button shows it again next
        // time. Choosing later resets the value to 1, so seven more calls reach 8 again. A value
        // above 8 keeps counting up and never prompts.
        if (!getStatus(this@LockedGalleryActivity)) {
            if (getValue(this@LockedGalleryActivity) == 8) {
                MaterialAlertDialogBuilder(this@LockedGalleryActivity)
                    .setMessage(getString(R.string.enable_notifications))
                    .setPositiveButton(getString(R.string.grant)) { _, _ ->
                        setLockOnResume(false); openNotificationSettings(this@LockedGalleryActivity); setStatus(this@LockedGalleryActivity, true)
                    }
                    .setNegativeButton(getString(R.string.later)) { _, _ ->
                        setValue(this@LockedGalleryActivity, 1)
                    }
                    .show()
            } else {
                setValue(this@LockedGalleryActivity, getValue(this@LockedGalleryActivity) + 1)
            }
        }
    }

    private fun openIntruderView() {
        setLockOnResume(false)
        // The result code goes to handleResultCode, like the other screens opened from this
        // activity.
        launchForResult(DialogUtils.newIntent(this@LockedGalleryActivity, IntruderViewActivity::class.java)) { r -> handleResultCode(r.resultCode) }
    }

    private fun handleFabAction(id: Int) {
        when (id) {
            // Launches the default album screen, then switches the pager to the tab for the same
            // kind without animation.
            R.id.idfolder -> {
                openDefaultAlbum(true)
                binding.viewPager.setCurrentItem(0, false)
            }
            R.id.idvideo -> {
                openDefaultAlbum(false)
                binding.viewPager.setCurrentItem(1, false)
            }
            R.id.idaddimage -> {
                // When the current page's fragment is null, isLoading() == false is false, so no
                // dialog opens until that page exists and has finished loading.
                if (binding.viewPager.currentItem == 0 && imageFragment?.isLoading() == false) {
                    imageFragment?.showCreateFolderDialog()
                } else if (binding.viewPager.currentItem == 1 && videoFragment?.isLoading() == false) {
                    videoFragment?.showCreateFolderDialog()
                }
            }
            R.id.idcaptureimage -> {
                // The photo or video choice is offered only inside the camera permission callback.
                requestCameraPermission {
                    MaterialAlertDialogBuilder(this@LockedGalleryActivity)
                        .setTitle("Choose")
                        .setItems(arrayOf("Take Photo", "Take Video")) { _, which ->
                            when (which) {
                                // Choice 0 captures a photo and shows tab 0; choice 1 captures a
                                // video and shows tab 1.
                                0 -> { setCaptureAsImage(true); binding.viewPager.setCurrentItem(0, false) }
                                1 -> { setCaptureAsImage(false); binding.viewPager.setCurrentItem(1, false) }
                            }
                        }
                        .create().show()
                }
            }
        }
    }

    private fun openDefaultAlbum(isImage: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            // Make sure the default album exists before opening it
            withContext(Dispatchers.IO) {
                val folderPaths = if (isImage) imageDirs else videoDirs
                // Checks the cached list, not the database, so the record is inserted at most once
                // per loaded list.
                if (!folderPaths.contains("Default album")) {
                    val folderId = "" + System.currentTimeMillis()
                    LockedFileDatabase.insertLockedFile(this@LockedGalleryActivity, LockedFileBean(fileId = folderId, folderName = "Default album", isImage = isImage))
                    folderPaths.add("Default album")
                }
            }
            // The folder record is in place before the album screen is launched, because the
            // withContext block finishes first.
            setLockOnResume(false)
            val intent = DialogUtils.newIntent(this@LockedGalleryActivity, DeviceListActivity::class.java)
            intent.putExtra("folder_name", "Default album")
            intent.putExtra("is_image", isImage)
            launchForResult(intent) { r -> handleResultCode(r.resultCode) }
        }
    }

    private fun setCaptureAsImage(isImage: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            setLockOnResume(false)
            // The file on disk is named with the bare millisecond count and no extension; the
            // records at 276 and 282 add .jpg or .mp4 only to the stored fileName.
            val fileName = System.currentTimeMillis().toString()
            val uri = withContext(Dispatchers.IO) {
                val folder = File(FileStorage.getRootPath(this@LockedGalleryActivity) + "/.acme_gallerylocker")
                folder.mkdirs()
                val outputFile = File(folder, fileName)
                outputFile.createNewFile()
                // The authority passed is packageName, so a FileProvider must be declared under
                // that authority or getUriForFile throws.
                FileProvider.getUriForFile(this@LockedGalleryActivity, packageName, outputFile)
            }
            try {
                val intent = if (isImage) Intent(MediaStore.ACTION_IMAGE_CAPTURE) else Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

                launchForResult(intent) { result ->
                    if (result.resultCode == RESULT_OK) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            withContext(Dispatchers.IO) {
                                val folderPaths = if (isImage) imageDirs else videoDirs
                                // The Camera folder record is created once per cached list, in the
                                // same way as Default album.
                                if (!folderPaths.contains("Camera")) {
                                    val folderId = System.currentTimeMillis().toString()
                                    LockedFileDatabase.insertLockedFile(this@LockedGalleryActivity, LockedFileBean(fileId = folderId, folderName = "Camera", isImage = isImage))
                                    folderPaths.add("Camera")
                                }
                                if (isImage) {
                                    LockedFileDatabase.insertLockedFile(this@LockedGalleryActivity, LockedFileBean(fileId = fileName, fileName = "$fileName.jpg", folderName = "Camera", isImage = true))
                                    // Only the tab that matches the captured kind is refreshed.
                                    imageFragment?.refreshFolders()
                                } else {
                                    // Only videos read the file back for duration and size,
                                    // through the extensionless path written by the camera.
                                    val path = FileStorage.getRootPath(this@LockedGalleryActivity) + "/.acme_gallerylocker/" + fileName
                                    val duration = DialogUtils.getFileDuration(this@LockedGalleryActivity, path)
                                    val size = DialogUtils.getFileSize(this@LockedGalleryActivity, path)
                                    LockedFileDatabase.insertLockedFile(this@LockedGalleryActivity, LockedFileBean(fileId = fileName, fileName = "$fileName.mp4", folderName = "Camera", duration = duration, fileSize = size, isImage = false))
                                    videoFragment?.refreshFolders()
                                }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun showViewOptionsDialog() {
        val options = arrayOf(
            getString(R.string.name_a_z),
            getString(R.string.name_z_a),
            getString(R.string.smallfirst),
            getString(R.string.largefirst),
            getString(R.string.newfirst),
            getString(R.string.oldfirst)
        )

        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.sortby))
            .setSingleChoiceItems(options, getSortOrder(this), null)
            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                val listView = (dialog as AlertDialog).listView
                // The saved index follows the order of options: 0 is name A-Z and 5 is oldest
                // first. Both tabs then refresh so each reflects the new order.
                setSortOrder(this, listView.checkedItemPosition)
                imageFragment?.refreshFolders()
                videoFragment?.refreshFolders()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
            .show()
    }

    private fun showLockStatus() {
        lifecycleScope.launch(Dispatchers.Main) {
            // The purchase dialog receives the formatted price, which is null when billingManager
            // is null.
            if (!DialogUtils.isPurchased(this@LockedGalleryActivity)) {
                PurchaseDialog(this@LockedGalleryActivity, billingManager?.getFormattedPrice()) {
                    setLockOnResume(false)
                    billingManager?.launchBillingFlow()
                }
            } else {
                DialogUtils.showInfoDialog(
                    this@LockedGalleryActivity,
                    getString(R.string.unlocked_txt),
                    getString(R.string.unlocked_msg)
                )
            }
        }
    }

    private inner class TabPagerAdapter(activity: LockedGalleryActivity) : FragmentStateAdapter(activity) {
        /**
         * Exactly two pages, so the else branch in createFragment is never reached.
         */
        override fun getItemCount() = 2

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> FolderFragment().apply {
                    arguments = Bundle().apply { putBoolean("is_image", true) }
                    // Sets the backing field directly. After a recreation the pager restores pages
                    // without calling createFragment, and the getter's tag lookup covers that
                    // case.
                    imageFragment = this
                }
                1 -> FolderFragment().apply {
                    arguments = Bundle().apply { putBoolean("is_image", false) }
                    videoFragment = this
                }
                else -> Fragment()
            }
        }
    }
}
