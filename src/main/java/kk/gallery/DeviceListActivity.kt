/*
 * Lets the user browse device media by folder before importing into a locked folder. onCreate
 * reads the target folder and the media type from the intent, sets up a grid of folders and starts
 * loadFolders. loadFolders queries MediaStore for images or videos on IO, groups the rows by
 * bucket id into FolderState entries and swaps them into the adapter's list on Main. Tapping a
 * thumbnail publishes that folder's items through SelectedFiles and opens DeviceGridViewActivity
 * with the output folder. Its result either closes this screen too or is passed to
 * handleResultCode. The adShown flag links the interstitial shown at creation to the next
 * onResume.
 */
package kk.gallery

import android.content.ContentUris
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ads.AdsHelper

import app.files.FileStorage

import app.ui.DialogUtils

import app.gallery.folder.BaseActivity

import app.storage.getGridColumnCount
import app.storage.loadCenterCropImage
import app.storage.GridSpacingDecoration
import app.storage.SelectedFiles
import app.storage.FolderState
import app.storage.LockedFileBean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All callbacks here run on the main thread except the query and grouping inside loadFolders.
 * Those touch only local collections, the content resolver and the isImage flag.
 */
class DeviceListActivity : BaseActivity() {

    /**
     * These are set in onCreate before loadFolders starts. The load coroutine and the adapter read
     * them, so touching them before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingView: ProgressBar
    private lateinit var adapter: FolderAdapter

    /**
     * Backing list of FolderAdapter, indexed by adapter position. It is empty until the first load
     * finishes, so the grid starts with no rows.
     */
    private val folders = ArrayList<FolderState>()
    /**
     * Name of the locked folder that imports go to. It is passed on unchanged to the grid screen
     * as the output_Folder extra.
     */
    private var outputFolder: String = ""
    /**
     * Chooses between the image and video queries, the toolbar title and the is_image extra for
     * the grid screen. It is fixed after onCreate.
     */
    private var isImage: Boolean = false
    /**
     * True only between a successful interstitial show in onCreate and the onResume that follows
     * it.
     */
    private var adShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.device_gallery_activity)
        setSupportActionBar(findViewById(R.id.my_awesome_toolbar))
        setupActionBar(supportActionBar)

        // The !! turns a layout that lacks either id into an immediate NullPointerException here
        // rather than a later failure.
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)!!
        loadingView = findViewById<ProgressBar>(R.id.loadingView)!!

        // A missing extra yields an empty output folder, and a missing is_image defaults to
        // images.
        outputFolder = intent.getStringExtra("folder_name").orEmpty()
        isImage = intent.getBooleanExtra("is_image", true)
        supportActionBar?.title =
            getString(if (isImage) R.string.phone_sdcard_images else R.string.phone_sdcard_videos)

        // Spacing 5 and getGridColumnCount(true) give this folder grid a different spacing and
        // column count from the locked file grid, which passes 2 and false. Both calls run once,
        // because onCreate runs once per instance.
        recyclerView.addItemDecoration(GridSpacingDecoration(5))
        recyclerView.setLayoutManager(GridLayoutManager(this, getGridColumnCount(true)))
        // The adapter must be attached before loadFolders starts, because the load ends by calling
        // notifyDataSetChanged on it.
        adapter = FolderAdapter()
        recyclerView.setAdapter(adapter)
        // The load runs asynchronously, so onCreate returns before any folder is listed.
        loadFolders()

        // The result is only consumed by the first onResume after creation.
        adShown = AdsHelper.showInterstitial(this)
    }

    override fun onResume() {
        super.onResume()
        // Ads are turned off only on the resume that directly follows a showAd call returning
        // true. The flag is then cleared, so every later resume turns them back on.
        setLockOnResume(!adShown)
        // Because the flag is reset here, setLockOnResume receives false at most on the first
        // resume after creation, and only when the interstitial was shown. Every later resume
        // passes true.
        adShown = false
    }

    private fun loadFolders() {
        lifecycleScope.launch(Dispatchers.Main) {
            // The loading view is shown and hidden in the launching context. Only the query and
            // grouping run inside withContext.
            loadingView.setVisibility(View.VISIBLE)
            val loaded = withContext(Dispatchers.IO) {
                // Insertion order keeps each bucket at the position of its first (newest) item.
                // Folders therefore appear by most recent modification, for example buckets seen
                // as 7, 3, 7, 9 give folders 7, 3, 9.
                val folderHashes = LinkedHashSet<Int>()
                // Only one media type is queried per load. The query fills folderHashes as a side
                // effect, with one entry per distinct bucket id.
                val items = if (isImage) queryImages(folderHashes) else queryVideos(folderHashes)

                // Rebuilt from scratch on every load, so calling loadFolders again replaces the
                // list rather than appending to it.
                val folders = ArrayList<FolderState>()
                // One empty FolderState is created per bucket id in the set's order, so a folder's
                // index in this list equals the index of its id in folderHashes.
                for (folderHash in folderHashes) {
                    val mediaFolder = FolderState()
                    mediaFolder.items = ArrayList()
                    folders.add(mediaFolder)
                }

                // An empty root path skips the marking below, so every folder's flagged value
                // stays unset and its icon stays hidden.
                val storage = FileStorage.getRootPath(this@DeviceListActivity)
                for (item in items) {
                    // indexOf on the LinkedHashSet follows insertion order, which matches the
                    // order folders were added above, so idx always points at this item's folder.
                    // The lookup is linear in the number of folders.
                    val idx = folderHashes.indexOf(item.position)
                    val folder = folders[idx]
                    folder.items.add(item)
                    // Overwritten for every item, so the folder shows the bucket name of its last
                    // (oldest) item.
                    folders[idx].name = item.folderName
                    // a folder is marked once, by whether its first item lies under the storage path
                    if (folders[idx].flagged == null && storage.isNotEmpty()) {
                        // For example, with a storage root of /storage/emulated/0, a first item at
                        // /storage/emulated/0/DCIM/a.jpg marks the folder true, and a first item
                        // on another volume marks it false.
                        folders[idx].flagged = item.filePath.startsWith(storage)
                    }
                }
                // This list is the value of withContext and is handed back to the main-thread part
                // of the coroutine.
                folders
            }
            // Reached only after the whole grouping finishes, so the adapter never sees a partly
            // built list through this path.
            // The grouping builds its own list; the adapter's list is replaced here, on the main thread.
            folders.clear()
            folders.addAll(loaded)
            loadingView.setVisibility(View.GONE)
            // A full refresh is used because the whole list may have changed, including its
            // length.
            adapter.notifyDataSetChanged()
        }
    }

    private fun openFolder(item: FolderState) {
        setLockOnResume(false)
        // The extras below name the source folder, the locked folder to import into and the media
        // type.
        val launch = DialogUtils.newIntent(this, DeviceGridViewActivity::class.java)
        // The item list is handed over through SelectedFiles, not intent extras, and must be stored
        // before the grid activity starts reading it.
        SelectedFiles.setFileList(item.items)
        launch.putExtra("folder_name", item.name)
        // The key is spelled output_Folder with a capital F, and the grid screen must read exactly
        // this key.
        launch.putExtra("output_Folder", outputFolder)
        launch.putExtra("is_image", isImage)
        // The lambda runs when the grid screen finishes and receives its ActivityResult as it.
        launchForResult(launch) {
            // 1111 from the grid screen closes this picker as well. Any other code is passed to
            // handleResultCode.
            if (it.resultCode == 1111) {
                finish()
            } else {
                handleResultCode(it.resultCode)
            }
        }
    }

    /**
     * Reads every image row of MediaStore's external collection, newest first, into LockedFileBean
     * items, and records each row's bucket id in folderHashes. The two branches differ only in
     * whether RELATIVE_PATH is projected and stored. Each item's uriString is a content Uri built
     * from the row id, and onBindViewHolder loads thumbnails from that Uri rather than from the
     * DATA path.
     */
    private fun queryImages(folderHashes: MutableSet<Int>): ArrayList<LockedFileBean> {
        // Only this branch requests RELATIVE_PATH. Items built in the other branch keep whatever
        // relativePath LockedFileBean starts with.
        if (DialogUtils.isAndroidQOrLater(this)) {
            val itemList = ArrayList<LockedFileBean>()
            // The order of the projection does not matter, because every column is looked up by
            // name below.
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.BUCKET_ID,
                MediaStore.MediaColumns.RELATIVE_PATH,
            )

            // Sorted newest first, so each folder's items[0] is its most recently modified file,
            // and that file is used as the thumbnail. A null cursor leaves the list empty.
            contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.MediaColumns.DATE_MODIFIED + " desc")?.let {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider does not
                // return a projected column.
                val idColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val columnDATA = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                val displayName = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val bucketName = it.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                val bucketId = it.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID)
                val relativePath = it.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)

                // moveToNext returns false at once on an empty cursor, so a query with no rows
                // yields an empty list and therefore no folders.
                while (it.moveToNext()) {
                    val item = LockedFileBean()
                    // _ID is unique per row of the table, so each item gets its own content Uri
                    // even when two files share a display name.
                    val id = it.getLong(idColumn)
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id,
                    )
                    item.uriString = contentUri.toString()
                    // Null columns become empty strings, so later startsWith and display code
                    // never see null.
                    item.filePath = it.getString(columnDATA) ?: ""
                    item.fileName = it.getString(displayName) ?: ""
                    // bucketId is the folder key. Items with equal ids are grouped into one
                    // folder, whatever their bucket names are.
                    item.position = it.getInt(bucketId)
                    item.folderName = it.getString(bucketName) ?: ""
                    item.relativePath = it.getString(relativePath) ?: ""
                    itemList.add(item)
                    folderHashes.add(item.position)
                }
                // The close sits inside let, so a null cursor needs no close.
                it.close()
            }
            return itemList
        } else {
            val itemList = ArrayList<LockedFileBean>()
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.BUCKET_ID,
            )

            contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.MediaColumns.DATE_MODIFIED + " desc")?.let {
                val idColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val columnDATA = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                val displayName = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val bucketName = it.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                val bucketId = it.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID)

                while (it.moveToNext()) {
                    val item = LockedFileBean()
                    val id = it.getLong(idColumn)
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id,
                    )
                    item.uriString = contentUri.toString()
                    item.filePath = it.getString(columnDATA) ?: ""
                    item.fileName = it.getString(displayName) ?: ""
                    item.position = it.getInt(bucketId)
                    item.folderName = it.getString(bucketName) ?: ""
                    itemList.add(item)
                    folderHashes.add(item.position)
                }
                it.close()
            }
            return itemList
        }
    }

    private fun queryVideos(folderHashes: MutableSet<Int>): ArrayList<LockedFileBean> {
        // Same layout as queryImages, against the video table. RELATIVE_PATH is read only when
        // the newer storage model has it (Android Q and later).
        if (DialogUtils.isAndroidQOrLater(this)) {
            val videos = ArrayList<LockedFileBean>()
            val projection = arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.BUCKET_ID,
                MediaStore.MediaColumns.RELATIVE_PATH,
            )

            contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.MediaColumns.DATE_MODIFIED + " desc")?.let {
                val idColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val columnDATA = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                val displayName = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val bucketName = it.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                val bucketId = it.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID)
                val relativePath = it.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
                while (it.moveToNext()) {
                    val item = LockedFileBean()
                    val id = it.getLong(idColumn)
                    // Video rows are addressed through the video collection's content Uri, so
                    // thumbnails for this list resolve to video entries.
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        id,
                    )
                    item.uriString = contentUri.toString()
                    item.filePath = it.getString(columnDATA) ?: ""
                    item.fileName = it.getString(displayName) ?: ""
                    // Bucket ids are shared across both media tables, so the same directory groups
                    // under the same key whichever query runs.
                    item.position = it.getInt(bucketId)
                    item.folderName = it.getString(bucketName) ?: ""
                    item.relativePath = it.getString(relativePath) ?: ""
                    videos.add(item)
                    folderHashes.add(item.position)
                }
                it.close()
            }
            return videos
        } else {
            val videos = ArrayList<LockedFileBean>()
            val projection = arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.BUCKET_ID,
            )

            contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.MediaColumns.DATE_MODIFIED + " desc")?.let {
                val idColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val columnDATA = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                val displayName = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val bucketName = it.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                val bucketId = it.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID)
                while (it.moveToNext()) {
                    val item = LockedFileBean()
                    val id = it.getLong(idColumn)
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        id,
                    )
                    item.uriString = contentUri.toString()
                    item.filePath = it.getString(columnDATA) ?: ""
                    item.fileName = it.getString(displayName) ?: ""
                    item.position = it.getInt(bucketId)
                    item.folderName = it.getString(bucketName) ?: ""
                    videos.add(item)
                    folderHashes.add(item.position)
                }
                it.close()
            }
            return videos
        }
    }

    /**
     * Caches the row's views once per holder, so binding does no lookups. Every lookup uses !!, so
     * a row layout without any of the four ids fails when the holder is created.
     */
    private class FolderViewHolder internal constructor(convertView: View) :
        RecyclerView.ViewHolder(convertView) {
        private val overallLayout: RelativeLayout =
            itemView.findViewById<RelativeLayout>(R.id.overall_relative_parent)!!
        internal val thumbnailView: ImageView =
            itemView.findViewById<ImageView>(R.id.imageview1)!!
        internal val titleView: TextView = itemView.findViewById<TextView>(R.id.folderNameDisplay)!!
        internal val moreButton: ImageView = itemView.findViewById<ImageView>(R.id.albumMoreBut)!!

        init {
            // The icon is set once per holder. onBindViewHolder only toggles its visibility.
            moreButton.setImageResource(R.drawable.ic_sd_card)
        }
    }

    /**
     * The adapter is an inner class so it can read the activity's folders list and call
     * openFolder. It holds no list of its own, so any change to folders must be followed by
     * notifyDataSetChanged.
     */
    private inner class FolderAdapter :
        RecyclerView.Adapter<FolderViewHolder>() {

        /**
         * The row is inflated with the parent so its layout params resolve, but it is not
         * attached, because RecyclerView adds the view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            val inflater = layoutInflater
            val view = inflater.inflate(R.layout.device_gallery_activity_items, parent, false)
            return FolderViewHolder(view)
        }

        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            // position comes straight from RecyclerView and indexes folders, which is only
            // replaced on the main thread together with a notify call.
            val item = folders[position]

            // Title reads as name plus item count, for example "Camera (12)".
            holder.titleView.setText(item.name + " (" + item.items.size + ")")
            if (item.items.isNotEmpty()) {
                val uri = Uri.parse(item.items[0].uriString)
                this@DeviceListActivity.loadCenterCropImage(uri.toString(), holder.thumbnailView)
            } else {
                // Empty folders fall back to the placeholder, because the thumbnail comes from
                // items[0].
                holder.thumbnailView.setImageResource(R.drawable.placeholder)
            }
            // null (no storage path) and false both hide the icon. INVISIBLE keeps its space so
            // titles stay aligned.
            holder.moreButton.setVisibility(if (item.flagged == true) View.VISIBLE else View.INVISIBLE)
            // Only the thumbnail opens the folder, not the whole row.
            holder.thumbnailView
                .setOnClickListener { openFolder(item) }
        }

        /**
         * The row count follows folders directly, so it is zero until the first load completes.
         */
        override fun getItemCount(): Int {
            return folders.size
        }
    }
}
