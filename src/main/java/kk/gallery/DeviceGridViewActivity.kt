/*
 * Shows a grid of device images or videos handed over through SelectedFiles and lets the user pick
 * some of them to move into a hidden locked folder. Each LockedFileBean carries its own isSelected
 * flag. selectedItems mirrors the beans whose flag is set, and the title, the grid ticks and the
 * lock step all read that list. Tapping a cell, the select-all menu item and the back key change
 * the selection. The lock button goes through the inherited moveItemsToVault check and a confirm
 * dialog before startLockingTask records and moves each picked file, then the activity finishes
 * with a result.
 */
package kk.gallery

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.AdsHelper
import app.files.FileHelper
import app.files.FileStorage
import app.gallery.folder.VaultImportActivity
import app.storage.GridSpacingDecoration
import app.storage.LockedFileBean
import app.storage.LockedFileDatabase
import app.storage.ProgressDialogFragment
import app.storage.SelectedFiles
import app.storage.getGridColumnCount
import app.storage.loadCenterCropImage
import app.ui.DialogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class DeviceGridViewActivity : VaultImportActivity() {

    // UI
    private lateinit var recyclerView: RecyclerView
    /**
     * Created in onCreate before the first refreshAdapter call, which needs it initialised.
     */
    private lateinit var adapter: GridAdapter

    // Data
    private var allImages = ArrayList<LockedFileBean>()
    /**
     * Holds the same bean objects as allImages, so clearing it must go with resetting each bean's
     * isSelected flag.
     */
    private val selectedItems = ArrayList<LockedFileBean>()
    private var folderName = ""
    private var outputFolder = ""
    private var isImage = false
    /**
     * Holds the state the next select-all action will invert, not the current selection.
     */
    private var selectAll = false
    /**
     * True only between an interstitial shown in onCreate and the next onResume.
     */
    private var adShown = false

    /* ---------------- Lifecycle ---------------- */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.device_grid_view_activity)

        val toolbar = findViewById<Toolbar>(R.id.my_awesome_toolbar)
        setSupportActionBar(toolbar)
        setupActionBar(supportActionBar)

        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)!!

        // The items handed over through SelectedFiles (empty when none were)
        allImages = SelectedFiles.getFileList() ?: arrayListOf()
        // The shared holder is emptied once its list has been taken.
        SelectedFiles.setFileList(null)

        // Intent extras
        folderName = intent.getStringExtra("folder_name") ?: ""
        outputFolder = intent.getStringExtra("output_Folder") ?: ""
        // Defaults to true when the extra is absent; it hides the video badge and is stored on
        // every locked record.
        isImage = intent.getBooleanExtra("is_image", true)

        supportActionBar?.title = folderName

        // RecyclerView setup
        recyclerView.addItemDecoration(GridSpacingDecoration(2))
        val spanCount = getGridColumnCount(false)
        recyclerView.layoutManager = GridLayoutManager(this, spanCount)
        adapter = GridAdapter()
        recyclerView.adapter = adapter

        // Button listener
        findViewById<View>(R.id.lockBut)!!.setOnClickListener { onLockClicked() }

        refreshAdapter()
        adShown = AdsHelper.showInterstitial(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.device_grid_view_activity_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_select_all) {
            selectOrUnselectAll()
        }
        // The parent's result is returned even when select-all handled the item.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // An interstitial shown in onCreate makes the first resume pass false; the reset below
        // means later resumes pass true.
        setLockOnResume(!adShown)
        adShown = false
    }

    override fun onBackPressed() {
        if (selectedItems.isEmpty()) {
            super.onBackPressed()
        } else {
            // Setting true first makes selectOrUnselectAll flip it to false, so back clears a
            // selection instead of leaving the screen.
            selectAll = true
            selectOrUnselectAll()
        }
    }

    /* ---------------- UI Logic ---------------- */

    fun toggleItem(bean: LockedFileBean, v: View) {
        // Only the tapped cell's tick is redrawn here, so the grid is not rebound on every tap.
        val imgView = v.findViewById<ImageView>(R.id.multiselect_indicatorImg)!!
        if (bean.isSelected) {
            bean.isSelected = false
            imgView.setImageResource(R.drawable.untic)
            selectedItems.remove(bean)
        } else {
            bean.isSelected = true
            imgView.setImageResource(R.drawable.tic)
            selectedItems.add(bean)
        }
        updateTitle()
    }

    private fun selectOrUnselectAll() {
        lifecycleScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // Each call inverts the flag: false becomes true and marks every bean, and true
                // becomes false and clears them all.
                selectAll = !selectAll
                if (selectAll) {
                    selectedItems.clear()
                    for (item in allImages) {
                        item.isSelected = true
                        selectedItems.add(item)
                    }
                } else {
                    selectedItems.clear()
                    for (item in allImages) item.isSelected = false
                }
            }
            // Runs back on the main thread after the IO block, so the grid and title show the new
            // flags.
            refreshAdapter()
            updateTitle()
        }
    }

    private fun refreshAdapter() {
        // The adapter keeps this same list, so flag changes made on the beans show up after the
        // notify.
        adapter.setItems(allImages)
        adapter.notifyDataSetChanged()
    }

    private fun updateTitle() {
        if (selectedItems.isNotEmpty()) {
            // With 3 items picked, the format string is filled with 3; with none the folder name
            // returns.
            supportActionBar?.title = String.format(
                getString(R.string.no_of_items_selected),
                selectedItems.size
            )
        } else {
            supportActionBar?.title = folderName
        }
    }

    private fun onLockClicked() {
        if (selectedItems.isNotEmpty()) {
            // The selected items are checked for storage access before the confirm dialog opens.
            lifecycleScope.launch(Dispatchers.Main) { moveItemsToVault(selectedItems) {
                DialogUtils.showConfirmDialog(
                    this@DeviceGridViewActivity,
                    getString(R.string.lock),
                    String.format(
                        getString(R.string.you_are_selected_file_do_you_want_to_lock),
                        selectedItems.size
                    ),
                    getString(R.string.lock)
                ) {
                    // Turned off before locking starts.
                    setLockOnResume(false)
                    startLockingTask()
                }
            } }
        } else {
            DialogUtils.showToast(
                this@DeviceGridViewActivity,
                getString(R.string.kindly_pick_some_files_to_process)
            )
        }
    }

    private fun startLockingTask() {
        lifecycleScope.launch(Dispatchers.Main) {
            // Shown before any file work so the user sees progress from the first item.
            val loadingDialog = ProgressDialogFragment(getString(R.string.please_wait), getString(R.string.loading)).apply {
                show(supportFragmentManager, "")
            }

            withContext(Dispatchers.IO) {
                selectedItems.forEachIndexed { index, item ->
                    withContext(Dispatchers.Main) {
                        // Reports a 1-based position: three items show 1, 2 and then 3 of 3.
                        loadingDialog.setMessage(
                            String.format(
                                getString(R.string.locking_items),
                                index + 1,
                                selectedItems.size
                            )
                        )
                    }

                    // An empty path means the item arrived without one, so it is rebuilt from
                    // the storage root, relative path and file name.
                    val sourcePath = item.filePath.ifEmpty {
                        FileStorage.getRootPath(this@DeviceGridViewActivity) + "/" +
                            item.relativePath.orEmpty() + item.fileName
                    }

                    // The hidden folder is made under the root returned for the file's own path,
                    // so each file goes to a folder under the root returned for it.
                    val fullPath = findStorageRootFor(sourcePath)
                    val folder = File("$fullPath/.acme_gallerylocker")
                    if (!folder.exists()) FileHelper.createHiddenFolder(this@DeviceGridViewActivity, folder)

                    // If the folder still does not exist after the create attempt, the item is
                    // skipped with no record written and no move.
                    if (folder.exists()) {
                        // Adding the index keeps names distinct when the clock has not moved
                        // between items: a time of 1000 gives 1000, 1001 and 1002 for indices 0 to
                        // 2.
                        val newFileName = (System.currentTimeMillis() + index).toString()
                        // The record is written before the move and holds the original file name
                        // under the new id.
                        LockedFileDatabase.insertLockedFile(
                            this@DeviceGridViewActivity,
                            LockedFileBean(
                                fileId = newFileName,
                                fileName = item.fileName,
                                folderName = outputFolder,
                                isSelected = false,
                                isImage = isImage
                            )
                        )

                        FileHelper.moveFile(this@DeviceGridViewActivity, sourcePath, "${folder.absolutePath}/$newFileName")
                        // The old path is scanned so the media index sees that the file has left
                        // it.
                        DialogUtils.scanMediaFiles(this@DeviceGridViewActivity, listOf(sourcePath))
                    }
                }

                // Keeps the progress dialog up for at least half a second after the last item.
                delay(500)
            }

            loadingDialog.dismiss()
            DialogUtils.showToast(
                this@DeviceGridViewActivity,
                getString(R.string.successfully_locked)
            )
            // The caller receives result code 1111 with an empty Intent before the screen closes.
            setResult(1111, Intent())
            finish()
        }
    }

    /* ---------------- RecyclerView Adapter & ViewHolder ---------------- */

    private inner class GridAdapter :
        RecyclerView.Adapter<GridAdapter.ViewHolder>() {

        private var items = ArrayList<LockedFileBean>()

        fun setItems(localAllImages: ArrayList<LockedFileBean>) {
            // Keeps a reference to the caller's list rather than a copy.
            items = localAllImages
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                layoutInflater.inflate(
                    R.layout.common_grid_view_items,
                    parent,
                    false
                )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]

            // A single screen shows one media kind, so the badge follows the activity's isImage
            // flag.
            holder.videoIcon.visibility =
                if (isImage) View.GONE else View.VISIBLE

            // Every item must carry a non-null uriString, or binding throws.
            this@DeviceGridViewActivity.loadCenterCropImage(
                item.uriString!!,
                holder.thumbnail
            )

            holder.indicator.setImageResource(
                if (item.isSelected) R.drawable.tic else R.drawable.untic
            )

            // Rebound on every bind so a recycled cell always toggles the bean now shown in it.
            holder.layout.setOnClickListener {
                // Tap = select / unselect
                toggleItem(item, holder.layout)
            }
        }

        override fun getItemCount(): Int = allImages.size

        inner class ViewHolder(convertView: View) :
            RecyclerView.ViewHolder(convertView) {
            val layout: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.parent_layout)!!
            val thumbnail: ImageView = itemView.findViewById<ImageView>(R.id.imageview1)!!
            val indicator: ImageView =
                itemView.findViewById<ImageView>(R.id.multiselect_indicatorImg)!!
            val videoIcon: ImageView = itemView.findViewById<ImageView>(R.id.video_icon)!!

            init {
                // The selection marker is always visible on this screen, ticked or not.
                indicator.visibility = View.VISIBLE
            }
        }
    }
}
