/*
 * Shows trashed locked files in a grid and lets the user select some of them, then either restore
 * them to the locked-file store or delete them for good. loadImages reads the trash list on the IO
 * dispatcher into allImages, then updateList and updateTitle refresh the adapter, the empty view
 * and the toolbar subtitle. Selection lives in each LockedFileBean's isSelected flag and is
 * mirrored in selectedImages. The unlock and delete flows walk that list, clear it and reload.
 * Each grid cell resolves its file path asynchronously from the locker root found for the file id.
 */
package kk.gallery

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gallery.folder.VaultImportActivity
import app.ui.DialogUtils
import databinding.ItemPhotoBinding
import databinding.RecyclePinBinding
import app.storage.ProgressDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ads.AdsHelper
import app.files.FileHelper
import app.storage.GridSpacingDecoration
import app.storage.LockedFileBean
import app.storage.LockedFileDatabase
import app.storage.clearImage
import app.storage.getGridColumnCount
import app.storage.loadCenterCropImage
import utils.DimensionUtils
import utils.fadeIn

class RecyclePinActivity : VaultImportActivity()
{
    /**
     * Holds every trashed entry on screen. loadImages refills this same list object, and the
     * adapter is given it by reference.
     */
    private val allImages = ArrayList<LockedFileBean>()
    /**
     * Holds the entries whose isSelected is true. toggleSelection and toggleSelectAll keep it in
     * step with the flags, and the unlock and delete flows clear it once they finish.
     */
    private val selectedImages = ArrayList<LockedFileBean>()

    private lateinit var binding: RecyclePinBinding
    /**
     * Flips on each select-all tap. Toggling single items or reloading the list does not reset it.
     */
    private var selectAll = false
    /**
     * Marks that onCreate showed an interstitial, so the next onResume skips the lock. onResume
     * clears it right away, so only that first resume is exempt.
     */
    private var adShown = false
    private lateinit var adapter: PhotoAdapter

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        binding = RecyclePinBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        setupActionBar(supportActionBar)

        supportActionBar?.title = getString(R.string.recyle_bin)

        // setup recycler view
        binding.recyclerView.layoutManager = GridLayoutManager(this, getGridColumnCount(false))
        binding.recyclerView.addItemDecoration(GridSpacingDecoration(DimensionUtils.dpToPx(1, this)))
        // The one-dp top and end margins pair with the one-dp item spacing so the grid's outer
        // edges match the gaps between cells.
        binding.recyclerView.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin = DimensionUtils.dpToPx(1, this@RecyclePinActivity)
            marginEnd = DimensionUtils.dpToPx(1, this@RecyclePinActivity)
        }

        adapter = PhotoAdapter()
        binding.recyclerView.adapter = adapter

        // bind click listeners
        bindClickListeners()

        // load images
        loadImages()

        adShown = AdsHelper.showInterstitial(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.menu_lock_image, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId)
        {
            R.id.action_selectall -> toggleSelectAll()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume()
    {
        super.onResume()
        // Requests the lock on every resume except the one that follows the interstitial.
        setLockOnResume(!adShown)
        adShown = false
    }

    override fun onStart()
    {
        super.onStart()
        // The banner is loaded in onStart and released in onStop, so it exists only while the
        // activity is visible.
        AdsHelper.loadBanner(binding.adViewContainer, this)
    }

    override fun onStop()
    {
        super.onStop()
        AdsHelper.releaseBanner(binding.adViewContainer)
    }

    // --- Load trashed images ---
    private fun loadImages()
    {
        // The list and the empty view are hidden while loading. Only updateList makes the empty
        // view visible again, and only when allImages is empty.
        lifecycleScope.launch(Dispatchers.Main) {
            binding.progressBar.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
            binding.emptyView.visibility = View.GONE

            withContext(Dispatchers.IO) {
                allImages.clear()
                allImages.addAll(LockedFileDatabase.getTrashFiles(this@RecyclePinActivity))
            }
            binding.progressBar.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
            updateList()
            updateTitle()
        }
    }

    // --- Toggle selection for one photo ---
    private fun toggleSelection(item: LockedFileBean, view: View)
    {
        // The view is the cell's selection overlay. Deselecting hides it at once, while selecting
        // fades it in over 300 ms.
        if (item.isSelected)
        {
            item.isSelected = false
            view.visibility = View.GONE
            selectedImages.remove(item)
        }
        else
        {
            item.isSelected = true
            view.fadeIn(300)
            selectedImages.add(item)
        }
        updateTitle()
    }

    private fun unlockSelected()
    {
        lifecycleScope.launch(Dispatchers.Main) {
            val progressDialog = ProgressDialogFragment(getString(R.string.message_wait), getString(R.string.message_unlocking))
            // The dialog is shown on Main before the IO work starts, so it covers the whole batch.
            progressDialog.show(supportFragmentManager, "")

            withContext(Dispatchers.IO) {

                // For each item, the dialog first shows its place on Main (for five items it reads
                // 1 of 5, then 2 of 5, and so on). The item is then inserted into the locked store
                // before its trash row is deleted. If the step between the two fails, the entry
                // ends up in both places, not in neither.
                selectedImages.forEachIndexed { idx, item ->
                    withContext(Dispatchers.Main) {
                        progressDialog.setMessage(String.format(getString(R.string.message_moving_s_of_s), idx + 1, selectedImages.size))
                    }
                    LockedFileDatabase.insertLockedFile(this@RecyclePinActivity, item)
                    LockedFileDatabase.deleteTrashById(this@RecyclePinActivity, item.fileId)
                }
            }
            progressDialog.dismiss()
            DialogUtils.showToast(this@RecyclePinActivity, getString(R.string.message_unlock_success))
            // The selection is dropped, and loadImages then rebuilds allImages from the database's
            // current trash list.
            selectedImages.clear()
            loadImages()
        }
    }

    private fun deleteSelected()
    {
        lifecycleScope.launch(Dispatchers.Main) {
            val progressDialog = ProgressDialogFragment(getString(R.string.message_wait), getString(R.string.message_deteting))
            progressDialog.show(supportFragmentManager, "")

            withContext(Dispatchers.IO) {
                // Uses the same per-item progress pattern as unlockSelected, but removes the trash
                // row and then the stored file itself.
                selectedImages.forEachIndexed { idx, item ->
                    withContext(Dispatchers.Main) {
                        progressDialog.setMessage(String.format(getString(R.string.message_moving_s_of_s), idx + 1, selectedImages.size))
                    }
                    LockedFileDatabase.deleteTrashById(this@RecyclePinActivity, item.fileId)
                    val lockerFolder = findLockerRoot(item.fileId)
                    // The file path is the resolved locker root, then the hidden locker folder,
                    // then the file id.
                    FileHelper.deleteFile(this@RecyclePinActivity, "$lockerFolder/.acme_gallerylocker/${item.fileId}")
                }
            }
            progressDialog.dismiss()
            DialogUtils.showToast(this@RecyclePinActivity, getString(R.string.message_delete_success))
            selectedImages.clear()
            loadImages()
        }
    }

    private fun bindClickListeners()
    {
        binding.btnUnlock.setOnClickListener {
            // The confirm dialog appears only when something is selected, and the selected count
            // is formatted into its message.
            if (selectedImages.isNotEmpty())
            {
                DialogUtils.showConfirmDialog(this, getString(R.string.button_unlock),
                    String.format(getString(R.string.message_unlock_selected_items_to_pppublic), selectedImages.size),
                    getString(R.string.button_unlock)) {
                    unlockSelected()
                }
            }
            else
            {
                DialogUtils.showToast(this, getString(R.string.message_no_files_selected))
            }
        }

        binding.btnDelete.setOnClickListener {
            // Runs in a coroutine on Main. moveItemToVault receives the first selected file id and
            // a callback, and the delete confirmation is shown only from inside that callback.
            lifecycleScope.launch(Dispatchers.Main) {
                if (selectedImages.isNotEmpty())
                {
                    moveItemToVault(selectedImages[0].fileId) {
                        DialogUtils.showConfirmDialog(this@RecyclePinActivity, getString(R.string.button_delete),
                            String.format(getString(R.string.message_delete_selected_items), selectedImages.size),
                            getString(R.string.button_delete)) {
                            deleteSelected()
                        }
                    }
                }
                else
                {
                    DialogUtils.showToast(this@RecyclePinActivity, getString(R.string.message_no_files_selected))
                }
            }
        }
    }

    private fun toggleSelectAll()
    {
        lifecycleScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // The flag flips first, so the first tap selects all entries and the second tap
                // deselects them all.
                selectAll = !selectAll
                if (selectAll)
                {
                    // The list is cleared before it is refilled, so entries picked by hand are not
                    // added twice.
                    selectedImages.clear()
                    allImages.forEach {
                        it.isSelected = true
                        selectedImages.add(it)
                    }
                }
                else
                {
                    selectedImages.clear()
                    allImages.forEach {
                        it.isSelected = false
                    }
                }
            }
            // After the flags change, the full list is rebound on Main so every cell's overlay
            // shows its new flag.
            updateList()
            updateTitle()
        }
    }

    private fun updateList()
    {
        adapter.setItems(allImages)
        adapter.notifyDataSetChanged()
        // The empty view shows only when no trashed entries exist.
        binding.emptyView.visibility = if (allImages.size > 0) View.GONE else View.VISIBLE
    }

    private fun updateTitle()
    {
        val selectedCount = selectedImages.size
        if (selectedImages.isNotEmpty())
        {
            // With 3 of 10 entries selected this reads "3 / 10 items selected". With none selected
            // it reads "10 items".
            supportActionBar?.subtitle = "$selectedCount / ${allImages.size} items selected"
        }
        else
        {
            supportActionBar?.subtitle = "${allImages.size} items"
        }
    }

    inner class PhotoAdapter : RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>()
    {
        private var items = ArrayList<LockedFileBean>()

        fun setItems(localAllImages: ArrayList<LockedFileBean>)
        {
            // Keeps the caller's list reference rather than a copy, so later changes to allImages
            // show up on the next notify.
            items = localAllImages
        }

        /**
         * The count comes from the activity's allImages, which is the same list setItems stores.
         */
        override fun getItemCount() = allImages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder
        {
            val itemBinding = ItemPhotoBinding.inflate(layoutInflater, parent, false)
            return PhotoViewHolder(itemBinding)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int)
        {
            val item = items[position]

            holder.binding.videoIndicator.visibility = if (item.isImage) View.GONE else View.VISIBLE
            // The image loads asynchronously on every bind. Clearing it first stops a recycled
            // holder from showing its previous image while the locker root is resolved.
            // The holder's earlier load is cancelled, so it can't show another file's image.
            holder.load?.cancel()
            // Each bind starts a job on the activity's lifecycle scope and keeps it on the holder,
            // so the next bind of this holder can cancel it.
            holder.load = this@RecyclePinActivity.lifecycleScope.launch(Dispatchers.Main) {
                this@RecyclePinActivity.clearImage(holder.binding.imageview1)
                val lockerFolder = findLockerRootSuspend(item.fileId)
                this@RecyclePinActivity.loadCenterCropImage("$lockerFolder/.acme_gallerylocker/${item.fileId}", holder.binding.imageview1)
            }

            val selectedContainer = holder.binding.selectedContainer
            // The overlay is set from the flag on every bind, so a recycled holder never keeps
            // another item's selection state.
            selectedContainer.visibility = if (!item.isSelected) View.GONE else View.VISIBLE

            // The listener captures this bind's item and is replaced on each bind, so a tap always
            // toggles the entry currently shown.
            holder.binding.root.setOnClickListener {
                toggleSelection(item, selectedContainer)
            }
        }

        inner class PhotoViewHolder(val binding: ItemPhotoBinding) : RecyclerView.ViewHolder(binding.root) {
            /**
             * Holds the image-loading job from the latest bind, or null before the first bind.
             */
            var load: Job? = null
        }
    }
}
