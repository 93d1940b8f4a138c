/*
 * Shows and manages the files of one locked folder. onCreate reads the folder, the media type and
 * the sibling folder names from the intent, wires the toolbar, grid and buttons, and calls
 * reloadAfterChange, which loads the files on IO and resets the selection on Main. The selection
 * lives in selectedImages together with each item's isSelected flag and is redrawn by
 * updateSelection. A tap opens a viewer only when nothing is selected. Unlock and delete go
 * through the confirm functions and runWithProgress, move and rename use dialogs, and every change
 * ends in reloadAfterChange, which sets result 1235 for the calling screen.
 */
package kk.gallery

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.AdsHelper
import app.gallery.folder.VaultImportActivity
import app.storage.GridSpacingDecoration
import app.storage.LockedFileBean
import app.storage.PreferencesKt.setDoNotLoseFilesDialogShowed
import app.storage.ProgressDialogFragment
import app.storage.SelectedFiles
import app.storage.clearImage
import app.storage.getGridColumnCount
import app.ui.DialogUtils
import app.ui.shareFiles as shareUris
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import databinding.ActivityLockedGridViewBinding
import databinding.DialogNameInputBinding
import databinding.ItemPhotoBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The files of one locked folder ("folder_name", "is_image"): open, select, unlock, delete, move,
 * share, rename the folder, add from the device gallery or the camera.
 */
class LockedGridViewActivity : VaultImportActivity() {
    lateinit var binding: ActivityLockedGridViewBinding
    lateinit var adapter: ImageAdapter
    /**
     * The title shown when nothing is selected, the folder that captures are stored under, and the
     * entry left out of the move targets.
     */
    var folderName = ""
    /**
     * Picks .jpg or .mp4 for captures, the viewer class in openItem and whether the video badge
     * shows on each cell.
     */
    var isImageMode = true
    /**
     * Names of all locked folders, taken from the intent. They supply the move targets and the
     * rename clash check, and they are passed on to the viewers.
     */
    var allFolders = ArrayList<String>()
    /**
     * The adapter's backing list, read by position. openItem hands a copy of it to the viewer.
     */
    val allImages = ArrayList<LockedFileBean>()
    /**
     * Items in the order the user picked them. Each also has isSelected set, and toggleItem keeps
     * the flag and the list in step.
     */
    val selectedImages = ArrayList<LockedFileBean>()
    // Select-all flag flipped by toggleSelection.
    var allSelected = false
    // Last result code a child screen returned.
    var selectionMode = 0
    /**
     * Set when the interstitial was shown in onCreate and consumed by the next onResume.
     */
    private var adShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLockedGridViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        setupActionBar(supportActionBar)

        folderName = intent.getStringExtra("folder_name") ?: ""
        isImageMode = intent.getBooleanExtra("is_image", true)
        // Missing extras give an empty name, image mode and no other folders. With no other
        // folders, the move button always shows the toast.
        allFolders = intent.getStringArrayListExtra("all_folders") ?: ArrayList()
        supportActionBar?.title = folderName

        adapter = ImageAdapter()
        binding.recyclerView.addItemDecoration(GridSpacingDecoration(2))
        binding.recyclerView.layoutManager = GridLayoutManager(this, getGridColumnCount(false))
        binding.recyclerView.adapter = adapter

        // Both confirm functions suspend, so they run in a Main coroutine on the lifecycle scope
        // and are cancelled if the activity is destroyed.
        binding.unlock.setOnClickListener { lifecycleScope.launch(Dispatchers.Main) { confirmUnlock(this@LockedGridViewActivity) } }
        binding.delete.setOnClickListener { lifecycleScope.launch(Dispatchers.Main) { confirmDelete(this@LockedGridViewActivity) } }
        binding.move.setOnClickListener { showMoveDialog() }
        binding.share.setOnClickListener { runShare() }
        // Opens the device folder picker for this folder and media type. Whatever the picker
        // returns, the grid is reloaded, which also clears the selection and sets result 1235.
        binding.fabAdd.setOnClickListener {
            setLockOnResume(false)
            val i = Intent(this, DeviceListActivity::class.java)
            i.putExtra("folder_name", folderName)
            i.putExtra("is_image", isImageMode)
            launchForResult(i) { reloadAfterChange() }
        }
        binding.fabCamera.setOnClickListener { requestCameraPermission(CaptureLauncher(this)) }

        // Passing false leaves the result unset on the first load, so merely opening the folder
        // reports no change.
        reloadAfterChange(false)
        lifecycleScope.launch(Dispatchers.Main) {
            pauseBeforeDialog()
            if (isDoNotLoseFilesDialogPending()) {
                // Only the OK button calls setDoNotLoseFilesDialogShowed. Dismissing the dialog
                // any other way records nothing.
                MaterialAlertDialogBuilder(this@LockedGridViewActivity)
                    .setTitle(getString(R.string.important))
                    .setMessage(getString(R.string.grid_do_not_lose_files_message))
                    .setPositiveButton(getString(R.string.ok)) { _, _ -> setDoNotLoseFilesDialogShowed(this@LockedGridViewActivity, true) }
                    .show()
            }
        }
        // Its result decides the argument of setLockOnResume in the next onResume.
        adShown = AdsHelper.showInterstitial(this)
    }

    override fun onResume() {
        super.onResume()
        // As in the folder picker, false is passed only on the first resume after a shown
        // interstitial, and true on every other resume.
        setLockOnResume(!adShown)
        adShown = false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.locked_grid_view_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.grid_select_all -> {
                toggleSelection()
                updateSelection()
            }
            R.id.grid_rename -> showRenameDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun handleBackPressed() {
        // Back leaves the screen only when nothing is selected.
        if (selectedImages.isEmpty()) {
            super.handleBackPressed()
        } else {
            // Forcing true makes toggleSelection clear the selection instead of leaving.
            allSelected = true
            toggleSelection()
            updateSelection()
        }
    }

    /** Reads the folder's files again; marks the folder list as changed for the caller. */
    fun reloadAfterChange(changed: Boolean = true) {
        // 1235 is set before the load starts, so it stands even if the screen finishes before the
        // load completes.
        if (changed) setResult(1235)
        lifecycleScope.launch(Dispatchers.Main) {
            // loadImages reports whether the folder has files, and that drives the empty view.
            val hasFiles = withContext(Dispatchers.IO) { loadImages() }
            // The selection is dropped after every reload, since the previously selected objects
            // may no longer be in the list.
            selectedImages.clear()
            allSelected = false
            binding.emptyView.visibility = if (hasFiles) View.GONE else View.VISIBLE
            updateSelection()
        }
    }

    private fun updateSelection() {
        // Every cell is redrawn, which is how the selection overlay follows each item's isSelected
        // flag.
        adapter.notifyDataSetChanged()
        val selecting = selectedImages.isNotEmpty()
        // With 3 items selected the format string receives 3. With none, the title reverts to the
        // folder name.
        supportActionBar?.title = if (selecting) String.format(getString(R.string.no_of_items_selected), selectedImages.size) else folderName
        binding.bottomLayout.visibility = if (selecting) View.VISIBLE else View.GONE
        // The add buttons hide while items are selected, so no import or capture can start during
        // a selection. The camera button copies the add button's state.
        binding.fabAdd.visibility = if (selecting) View.GONE else View.VISIBLE
        binding.fabCamera.visibility = binding.fabAdd.visibility
    }

    private fun toggleItem(item: LockedFileBean) {
        item.isSelected = !item.isSelected
        // The flipped flag decides whether the item joins or leaves selectedImages, so the flag
        // and the list stay consistent for items that change only here.
        if (item.isSelected) selectedImages.add(item) else selectedImages.remove(item)
        updateSelection()
    }

    private fun openItem(position: Int) {
        setLockOnResume(false)
        // A copy is handed over, so a later reload that changes allImages does not alter the list
        // the viewer is indexing with position.
        SelectedFiles.setFileList(ArrayList(allImages))
        val i = Intent(this, if (isImageMode) ImageViewerActivity::class.java else VideoPlayerActivity::class.java)
        i.putExtra("position", position)
        i.putStringArrayListExtra("all_folders", allFolders)
        launchForResult(i, ActivityResultHandler(this))
    }

    /** Unlocks the selection to UnLocked_files/<folder> (confirmed in confirmUnlock). */
    fun unlockSelected() {
        runWithProgress(R.string.message_unlock_success) { unlockFiles(ArrayList(), it) }
    }

    /** Moves the selection to the recycle bin, or deletes it when trash is off (confirmDelete). */
    fun deleteSelected() {
        runWithProgress(R.string.message_delete_success) { moveSelectedToTrash(this, it) }
    }

    /**
     * Shows a progress dialog, runs work on IO with the dialog passed in, then back on Main
     * dismisses it, shows doneMessage and reloads. The toast and the reload follow only a normal
     * return from work.
     */
    private fun runWithProgress(doneMessage: Int, work: suspend (ProgressDialogFragment) -> Unit) {
        lifecycleScope.launch(Dispatchers.Main) {
            val progressDialog = ProgressDialogFragment(getString(R.string.processing), getString(R.string.please_wait))
            // The empty tag means the fragment is not found again by tag, so it is dismissed
            // through this reference.
            progressDialog.show(supportFragmentManager, "")
            withContext(Dispatchers.IO) { work(progressDialog) }
            progressDialog.dismiss()
            DialogUtils.showToast(this@LockedGridViewActivity, getString(doneMessage))
            reloadAfterChange()
        }
    }

    private fun showMoveDialog() {
        // The current folder is never a target. For example, with allFolders [A, B] and this
        // screen showing A, the dialog lists only B.
        val targets = allFolders.filter { it != folderName }
        // An empty selection and the lack of any other folder both lead to the same no-file toast.
        if (selectedImages.isEmpty() || targets.isEmpty()) {
            DialogUtils.showToast(this, getString(R.string.no_file_selected))
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.move_files))
            .setItems(targets.toTypedArray()) { _, which ->
                lifecycleScope.launch(Dispatchers.Main) {
                    // which indexes targets, the same list the dialog shows, so the tapped row
                    // maps back to exactly that folder name.
                    withContext(Dispatchers.IO) { updateFilePaths(targets[which]) }
                    reloadAfterChange()
                }
            }
            .show()
    }

    private fun runShare() {
        if (selectedImages.isEmpty()) {
            DialogUtils.showToast(this, getString(R.string.no_file_selected))
            return
        }
        lifecycleScope.launch(Dispatchers.Main) {
            val progressDialog = ProgressDialogFragment(getString(R.string.processing), getString(R.string.export_vault))
            progressDialog.show(supportFragmentManager, "")
            // The Uris are built on IO while the progress dialog is up and then handed to the
            // share sheet on Main.
            val uris = withContext(Dispatchers.IO) { shareFiles() }
            progressDialog.dismiss()
            // The share sheet pauses this screen; coming back must not lock.
            setLockOnResume(false)
            shareUris(uris = uris)
        }
    }

    private fun showRenameDialog() {
        val dialogBinding = DialogNameInputBinding.inflate(layoutInflater)
        dialogBinding.editText.setText(folderName)
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.rename_folder))
            .setView(dialogBinding.root)
            .setPositiveButton(getString(R.string.lbl_rename)) { _, _ ->
                val name = dialogBinding.editText.text?.toString()?.trim() ?: ""
                if (name.isEmpty() || name == folderName) return@setPositiveButton
                // The names are compared exactly, so a name that differs only in case counts as a
                // new folder.
                if (allFolders.contains(name)) {
                    DialogUtils.showToast(this, getString(R.string.error_folder_already_exists))
                    return@setPositiveButton
                }
                lifecycleScope.launch(Dispatchers.Main) {
                    // allFolders is updated around renameFolder so that later moves, renames and
                    // viewers see the new name instead of the old one. 1235 is then set as after
                    // any reload.
                    allFolders.remove(folderName)
                    renameFolder(name)
                    allFolders.add(name)
                    setResult(1235)
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    inner class ImageAdapter : RecyclerView.Adapter<ImageAdapter.ItemHolder>() {
        /**
         * The holder keeps the cell binding so that loadThumbnail can reach its image view.
         */
        inner class ItemHolder(val binding: ItemPhotoBinding) : RecyclerView.ViewHolder(binding.root)

        override fun getItemCount() = allImages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ItemHolder(ItemPhotoBinding.inflate(layoutInflater, parent, false))

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val item = allImages[position]
            // The mode applies to the whole screen, so in a video folder every cell shows the
            // indicator.
            holder.binding.videoIndicator.visibility = if (isImageMode) View.GONE else View.VISIBLE
            holder.binding.selectedContainer.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            // The old image is cleared before the asynchronous load, so a recycled cell does not
            // show the previous file while it waits.
            clearImage(holder.binding.imageview1)
            lifecycleScope.launch(Dispatchers.Main) { loadThumbnail(this@LockedGridViewActivity, item, holder) }
            holder.binding.root.setOnClickListener {
                // bindingAdapterPosition is read at click time, so it reflects any moves since the
                // bind. A tap opens the viewer only when no selection is active.
                if (selectedImages.isEmpty()) openItem(holder.bindingAdapterPosition) else toggleItem(item)
            }
            // A long press always toggles the item and consumes the event, which is how a
            // selection starts.
            holder.binding.root.setOnLongClickListener { toggleItem(item); true }
        }
    }
}
