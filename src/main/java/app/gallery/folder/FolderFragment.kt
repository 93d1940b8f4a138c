/*
 * Shows the locked media as a grid of folders, either images or videos according to the "is_image"
 * argument, and lets the user open, create, rename, unlock or trash a folder. refreshFolders reads
 * the grouped records from LockedFileDatabase on the IO dispatcher, sorts them by the saved sort
 * order and hands the list to FolderAdapter, which binds each folder's name, item count and a
 * thumbnail of its first item. The fragment's list of names is shared state: a refresh fills it,
 * and openFolder and the create and rename dialogs read it. Each action that changes records ends
 * with refreshFolders, and onStart refreshes too. onCreateView must run first, because it sets
 * mainActivity, isImage, binding and adapter.
 */
package app.gallery.folder

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.storage.FolderState
import app.storage.GridSpacingDecoration
import app.storage.LockedFileDatabase
import app.files.FileHelper
import app.storage.LockedFileBean
import app.storage.PreferencesKt.getSortOrder
import app.storage.PreferencesKt.getTrashEnabled
import app.storage.ProgressDialogFragment
import app.storage.clearImage
import app.storage.getGridColumnCount
import app.storage.loadCenterCropImage
import app.storage.loadImageNoDiskCache
import app.ui.DialogUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import databinding.DialogNameInputBinding
import databinding.FragmentFolderBinding
import databinding.ItemFolderBinding
import kk.gallery.LockedGalleryActivity
import kk.gallery.LockedGridViewActivity
import kk.gallery.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import utils.DimensionUtils
import utils.StringUtils
import utils.isGifFile
import java.io.File

/**
 * The host must be a LockedGalleryActivity, because onCreateView casts activity to it and any
 * other host throws ClassCastException there.
 */
class FolderFragment : Fragment() {

    private lateinit var binding: FragmentFolderBinding
    private lateinit var mainActivity: LockedGalleryActivity

    private lateinit var adapter: FolderAdapter

    /**
     * Chooses image or video records: it goes to the grouped query as a Boolean, to rename and
     * delete as the string "image" or "video", and to the opened grid activity as an extra.
     */
    var isImage: Boolean = false
        private set
    /**
     * Set when a refresh coroutine starts and cleared when it ends, so isLoading reports whether a
     * reload is still running.
     */
    var loading = false

    fun isLoading() = loading

    /**
     * Folder names from the first part of the grouped query result. It is kept apart from the
     * FolderState list the adapter shows, and is only as fresh as the last finished refresh.
     */
    private val folders = ArrayList<String>()


    /**
     * An inner class, so binding uses the fragment's mainActivity, lifecycleScope and
     * layoutInflater. It keeps a reference to the list it is given, so sorting or replacing that
     * list changes what it shows.
     */
    inner class FolderAdapter(private var folders: ArrayList<FolderState>) : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {

        override fun getItemCount(): Int = folders.size


        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            bindFolder(holder, position)
        }

        // The count shown is the number of records in the folder. A folder with no items gets the
        // placeholder drawable. Otherwise the thumbnail comes from the first item, at the locker
        // root for its fileId plus the hidden locker directory plus the fileId. GIFs load without
        // the disk cache and everything else loads center-cropped.
        private fun bindFolder(holder: FolderViewHolder, position: Int) {

            val folder = folders[position]

            holder.binding.nameText.text = folder.name
            holder.binding.countText.text = folder.items.size.toString()

            mainActivity.clearImage(holder.binding.imageview1)

            // clearImage runs first so a recycled holder does not show the previous folder's
            // thumbnail while the root path is resolved.
            // The holder's earlier load is cancelled, so it can't show another folder's thumbnail.
            holder.load?.cancel()
            // Runs in the fragment's lifecycleScope, so it is cancelled when the fragment is
            // destroyed. findLockerRootSuspend suspends, so the image is set some time after the
            // text is bound.
            holder.load = lifecycleScope.launch(Dispatchers.Main) {

                if (folder.items.isEmpty()) {

                    holder.binding.imageview1.setImageResource(R.drawable.mr_logo)

                } else {

                    val item = folder.items.first()

                    val path = mainActivity.findLockerRootSuspend(item.fileId) + "/.acme_gallerylocker/" + item.fileId

                    if (isGifFile(item.fileName)) {

                        mainActivity.loadImageNoDiskCache(path, holder.binding.imageview1, item.fileId)

                    } else {

                        mainActivity.loadCenterCropImage(path, holder.binding.imageview1, item.fileId)

                    }
                }
            }

            holder.binding.imageview1.setOnClickListener {
                openFolder(folder)
            }

            // Returning true consumes the long press, so a long press does not also fire the click
            // that opens the folder.
            holder.binding.imageview1.setOnLongClickListener {
                showFolderMenu(it, folder)
                true
            }

            // The more button and a long press open the same menu for this folder.
            holder.binding.moreButton.setOnClickListener {
                showFolderMenu(it, folder)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            return FolderViewHolder(ItemFolderBinding.inflate(layoutInflater, parent, false))
        }

        inner class FolderViewHolder(val binding: ItemFolderBinding) : RecyclerView.ViewHolder(binding.root) {
            /**
             * The thumbnail job for the folder this holder last showed, kept so that the next bind
             * can cancel it.
             */
            var load: Job? = null
        }

        // Only swaps the list reference; the caller must notify, as refreshFolders does with
        // notifyDataSetChanged.
        fun setFolders(folderBeans: ArrayList<FolderState>) {
            this.folders = folderBeans
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        mainActivity = activity as LockedGalleryActivity

        isImage = requireArguments().getBoolean("is_image")

        binding = FragmentFolderBinding.inflate(layoutInflater, container, false)

        // The column count comes from getGridColumnCount(true). Items are spaced 10 dp apart, with
        // a matching 10 dp top and end margin on the list.
        binding.recyclerView.layoutManager = GridLayoutManager(mainActivity, mainActivity.getGridColumnCount(true))
        binding.recyclerView.addItemDecoration(GridSpacingDecoration(DimensionUtils.dpToPx(10, mainActivity)))

        val recyclerViewParams = binding.recyclerView.layoutParams as ViewGroup.MarginLayoutParams
        recyclerViewParams.topMargin = DimensionUtils.dpToPx(10, mainActivity)
        recyclerViewParams.marginEnd = DimensionUtils.dpToPx(10, mainActivity)
        binding.recyclerView.layoutParams = recyclerViewParams

        adapter = FolderAdapter(ArrayList<FolderState>())
        binding.recyclerView.adapter = adapter

        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Reloads each time the fragment starts, so the grid is rebuilt when the user returns from
        // LockedGridViewActivity.
        refreshFolders()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refreshFolders() {

        // Runs on the main thread. The progress bar stays up until the query and sort finish, and
        // the empty view is hidden while loading.
        lifecycleScope.launch(Dispatchers.Main) {

            loading = true

            binding.progressBar.visibility = View.VISIBLE
            binding.emptyView.visibility = View.GONE

            val foldersList = withContext(Dispatchers.IO) {

                // Returns a pair: the first part holds the folder names and the second the
                // FolderState list. The last argument is a flag derived from the sort order.
                val folderBeans = LockedFileDatabase.getGroupedLockedFiles(mainActivity, isImage, getSortOrder(mainActivity) != 5)

                // This names list backs the duplicate checks in create and rename and the
                // "all_folders" extra, so those see the result of the last finished refresh.
                // It is read on the main thread, and changed there.
                withContext(Dispatchers.Main) {
                    folders.clear()
                    folders.addAll(folderBeans.first)
                }

                val filesList = folderBeans.second // ArrayList<FolderState>

                // Only orders 0 to 3 are sorted here; any other value keeps the order the database
                // returned.
                when (getSortOrder(mainActivity)) {
                    // name, ascending
                    0 -> {
                        // Comparing uppercase copies makes the sort ignore case. "apple" and
                        // "Banana" become "APPLE" and "BANANA", so apple comes first, whereas a
                        // plain compareTo would put "Banana" first because 'B' sorts before 'a'.
                        if (filesList.size > 1) filesList.sortWith { o1, o2 -> (o1.name.uppercase()).compareTo((o2.name.uppercase())) }
                    }

                    // name, descending
                    1 -> {
                        if (filesList.size > 1) filesList.sortWith { o1, o2 -> (o2.name.uppercase()).compareTo((o1.name.uppercase())) }
                    }

                    // item count, ascending
                    2 -> {
                        // sortWith on an ArrayList is a stable sort, so folders with equal counts
                        // keep the order the database returned.
                        if (filesList.size > 1) filesList.sortWith { o1, o2 -> o1.items.size.compareTo(o2.items.size) }
                    }

                    // item count, descending
                    3 -> {
                        if (filesList.size > 1) filesList.sortWith { o1, o2 -> o2.items.size.compareTo(o1.items.size) }
                    }
                }


                filesList // return value
            }

            // On an empty result the adapter is not given the new list; the grid is hidden and
            // only the empty view shows.
            if (foldersList.isNotEmpty()) {

                adapter.setFolders(foldersList)
                adapter.notifyDataSetChanged()

                binding.emptyView.visibility = View.GONE
                binding.recyclerView.visibility = View.VISIBLE

            } else {

                binding.emptyView.visibility = View.VISIBLE
                binding.recyclerView.visibility = View.GONE
            }

            // Reached on both branches, so the progress bar and the loading flag are always reset
            // once the query returns.
            binding.progressBar.visibility = View.GONE
            loading = false
        }
    }

    private fun openFolder(folder: FolderState) {

        // The lock is turned off before the child activity starts; its result code goes to
        // handleResultCode.
        mainActivity.setLockOnResume(false)

        val i = Intent(mainActivity, LockedGridViewActivity::class.java)
        i.putExtra("is_image", isImage)
        i.putExtra("folder_name", folder.name)
        // The names as of the last finished refresh go out under "all_folders".
        i.putStringArrayListExtra("all_folders", folders)

        // launchForResult hands the child's result to handleResultCode.
        mainActivity.launchForResult(i) {
            mainActivity.handleResultCode(it.resultCode)
        }
    }

    /**
     * Called from outside the fragment. The name is trimmed and empty input does nothing. The
     * duplicate test is exact and case-sensitive against the names from the last refresh: "  Trips
     * " becomes "Trips" and is rejected if "Trips" exists, while "trips" is accepted.
     */
    fun showCreateFolderDialog() {

        val dialogBinding = DialogNameInputBinding.inflate(layoutInflater)

        val builder = MaterialAlertDialogBuilder(mainActivity).setTitle(getString(R.string.create_folder))
            .setView(dialogBinding.root)

        builder.setPositiveButton(getString(R.string.create)) { _, _ ->

            val fileFolder = if (dialogBinding.editText.text != null) dialogBinding.editText.text.toString().trim() else ""

            if (fileFolder.isNotEmpty()) {

                if (folders.contains(fileFolder)) {

                    DialogUtils.showMessage(mainActivity, getString(R.string.error_folder_already_exists))
                    return@setPositiveButton
                }


                lifecycleScope.launch(Dispatchers.Main) {

                    withContext(Dispatchers.IO) {

                        // The new record's id is the current time in milliseconds, written as a
                        // string. Inserting a record under the new folder name is what makes the
                        // folder appear after the refresh.
                        val fileId = System.currentTimeMillis().toString()

                        LockedFileDatabase.insertLockedFile(mainActivity, LockedFileBean(fileId = fileId, folderName = fileFolder, isImage = isImage))
                    }

                    refreshFolders()
                }


            }
        }
        builder.setNegativeButton(getString(R.string.cancel), null)

        val dialog = builder.create()
        dialog.show()
        // Clearing these window flags and asking for an always-visible soft input opens the
        // keyboard on the focused field as soon as the dialog shows.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialogBinding.editText.requestFocus()
    }

    /**
     * Unlock is disabled for an empty folder. Both unlock and trash first call moveItemToVault
     * with the first item's fileId and continue only in its callback, which shows a confirmation
     * dialog. The listener returns true for every menu item.
     */
    private fun showFolderMenu(view: View, folder: FolderState) {

        val popupMenu = PopupMenu(mainActivity, view)
        popupMenu.menuInflater.inflate(R.menu.menu_share_or_edit, popupMenu.menu)

        popupMenu.menu
            .findItem(R.id.action_unlock)
            .setEnabled(folder.items.isNotEmpty()) // no need to unlock an empty folder

        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_unlock -> {

                    lifecycleScope.launch(Dispatchers.Main) {

                        val item = folder.items.firstOrNull()

                        val fileId = item?.fileId ?: ""

                        mainActivity.moveItemToVault(fileId) {

                            DialogUtils.showConfirmDialog(mainActivity, getString(R.string.title_important), String.format(getString(R.string.message_unlock_folder), folder.name), getString(R.string.dialog_button_continue)) {
                                unlockFolders(folder.items)
                            }
                        }
                    }
                }

                // The field starts with the current name and the cursor at its end. Input that is
                // empty after trimming does nothing. Because the current name is in the list,
                // pressing OK without changing it is rejected as a duplicate.
                R.id.action_rename -> {

                    val dialogBinding = DialogNameInputBinding.inflate(layoutInflater)
                    dialogBinding.editText.setText(folder.name)
                    dialogBinding.editText.setSelection(folder.name.length)

                    val dialog = MaterialAlertDialogBuilder(mainActivity).setTitle(getString(R.string.rename_folder))
                        .setView(dialogBinding.root)
                        .setPositiveButton(getString(R.string.ok)) { _, _ ->

                            val fileFolder =
                                if (dialogBinding.editText.text != null) dialogBinding.editText.text.toString().trim() else ""

                            if (fileFolder.isNotEmpty()) {

                                if (folders.contains(fileFolder)) {

                                    DialogUtils.showMessage(mainActivity, getString(R.string.error_folder_already_exists))
                                    return@setPositiveButton
                                }


                                lifecycleScope.launch(Dispatchers.Main) {

                                    withContext(Dispatchers.IO) {
                                        // The new name is passed as typed, while the old name goes
                                        // through encodeName to match stored records.
                                        LockedFileDatabase.renameLockedFolder(mainActivity, fileFolder, StringUtils.encodeName(folder.name), if (isImage) "image" else "video")
                                    }

                                    refreshFolders()
                                }
                            }
                        }
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create()
                    dialog.show()
                    dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                    dialogBinding.editText.requestFocus()
                }

                R.id.action_move_to_trash -> {

                    lifecycleScope.launch(Dispatchers.Main) {

                        val item = folder.items.firstOrNull()

                        val fileId = item?.fileId ?: ""

                        mainActivity.moveItemToVault(fileId) {

                            DialogUtils.showConfirmDialog(mainActivity, getString(R.string.move_to_recycle_bin), String.format(getString(R.string.message_move_folder_files_to_trash), folder.name), getString(R.string.dialog_button_continue)) {

                                moveFolderToTrash(folder.items, folder.name)
                            }
                        }
                    }
                }
            }
            true
        }

        popupMenu.show()
    }

    /**
     * Deletes all records for the folder first, using the encoded name and type string. Then, for
     * each file, it either inserts a trash record or deletes the locked file on disk, depending on
     * getTrashEnabled, which is read again for every file. Progress shows i + 1 of the total, so
     * the third of five files reads 3 and 5. After that it dismisses the dialog, shows the message
     * and refreshes.
     */
    private fun moveFolderToTrash(files: java.util.ArrayList<LockedFileBean>, folderName: String) {

        // As in unlockFolders, the work outlives the fragment: its records are already deleted.
        MainScope().launch(Dispatchers.Main) {

            val progressDialog = ProgressDialogFragment(mainActivity.getString(R.string.please_wait), mainActivity.getString(R.string.message_decrypt_files))
            progressDialog.show(mainActivity.supportFragmentManager, "")

            withContext(Dispatchers.IO) {

                LockedFileDatabase.deleteLockedFilesByFolder(mainActivity, StringUtils.encodeName(folderName), if (isImage) "image" else "video")

                files.forEachIndexed { i, mediaFileBean ->
                    withContext(Dispatchers.Main) {
                        progressDialog.setMessage(String.format(mainActivity.getString(R.string.message_complete_x_from_x), i + 1, files.size))
                    }

                    if (getTrashEnabled(mainActivity)) {

                        LockedFileDatabase.insertTrashFile(mainActivity, mediaFileBean)

                    } else {

                        val rootPath = mainActivity.findLockerRoot(mediaFileBean.fileId)

                        FileHelper.deleteFile(mainActivity, rootPath + "/.acme_gallerylocker/" + mediaFileBean.fileId)
                    }

                }
            }

            progressDialog.dismiss()

            DialogUtils.showMessage(mainActivity, mainActivity.getString(R.string.message_moved_to_recycle_bin))

            refreshFolders()
        }
    }

    /**
     * For each file, the target is the locker root plus "/UnLocked_files/" plus the file's folder
     * name, created if it is missing. If the directory still does not exist, the file is skipped
     * and its record stays. The file moves from the locker path to the target under its original
     * fileName. Only when the move succeeds is its record deleted and its path collected for the
     * media scan.
     */
    private fun unlockFolders(files: java.util.ArrayList<LockedFileBean>) {

        MainScope().launch(Dispatchers.Main) {

            val progressDialog = ProgressDialogFragment(mainActivity.getString(R.string.please_wait), mainActivity.getString(R.string.title_unlocking_files))
            progressDialog.show(mainActivity.supportFragmentManager, "")

            withContext(Dispatchers.IO) {

                val unlockedFiles = ArrayList<String>()

                files.forEachIndexed { i, mediaFileBean ->

                    withContext(Dispatchers.Main) {
                        progressDialog.setMessage(String.format(mainActivity.getString(R.string.title_moving_files), i + 1, files.size))
                    }

                    val rootPath = mainActivity.findLockerRoot(mediaFileBean.fileId)

                    val unlockFolder = File(rootPath + "/UnLocked_files/" + mediaFileBean.folderName)
                    if (!unlockFolder.exists()) {
                        FileHelper.createDirectory(mainActivity, unlockFolder)
                    }

                    if (unlockFolder.exists()) {

                        val outFile = unlockFolder.absolutePath + "/" + mediaFileBean.fileName

                        val lockFile = rootPath + "/.acme_gallerylocker/" + mediaFileBean.fileId

                        val result = FileHelper.moveFile(mainActivity, lockFile, outFile)

                        if (result) {

                            // delete the file record from the database
                            LockedFileDatabase.deleteLockedFileById(mainActivity, mediaFileBean.fileId)

                            unlockedFiles.add(outFile)
                        }
                    }
                }

                // Only files that moved are scanned, so an empty list is passed when every move
                // failed.
                DialogUtils.scanMediaFiles(mainActivity, unlockedFiles)

                // Waits 1.5 seconds on the IO dispatcher after the scan call, before the progress
                // dialog is dismissed.
                delay(1500)
            }

            progressDialog.dismiss()

            // The same completion message appears however many files actually moved, and the
            // refresh then drops folders whose records are all gone.
            DialogUtils.showMessage(mainActivity, mainActivity.getString(R.string.message_files_has_been_restored_completely))

            refreshFolders()
        }
    }
}
