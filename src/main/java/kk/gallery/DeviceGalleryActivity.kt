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

import com.sybu.gallerylocker.R

import g4.StorageUtils

import h4.IntentUtils

import i4.AdHelper

import j4.BaseGalleryActivity

import k4.GalleryUtils
import k4.GridSpacingDecoration
import k4.MediaCache
import k4.MediaFolder
import k4.MediaItem

import kotlinx.coroutines.launch
import kotlinx.coroutines.v0_2
import kotlinx.coroutines.withContext

class DeviceGalleryActivity : BaseGalleryActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingView: ProgressBar
    private lateinit var adapter: FolderAdapter

    private val folders = ArrayList<MediaFolder>()
    private var outputFolder: String = ""
    private var isImage: Boolean = false
    private var needsReload = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.device_gallery_activity)
        setSupportActionBar(findViewById(R.id.my_awesome_toolbar))
        setupToolbar(supportActionBar)

        recyclerView = findViewById(R.id.recyclerView)
        loadingView = findViewById(R.id.loadingView)

        // A missing extra yields an empty output folder, and a missing is_image defaults to
        // images.
        outputFolder = intent.getStringExtra("folder_name").orEmpty()
        isImage = intent.getBooleanExtra("is_image", true)
        supportActionBar?.x(
            getString(if (isImage) R.string.phone_sdcard_images else R.string.phone_sdcard_videos),
        )

        recyclerView.addItemDecoration(GridSpacingDecoration(5))
        recyclerView.setLayoutManager(GridLayoutManager(this, GalleryUtils.getSpanCount(this, true)))
        adapter = FolderAdapter()
        recyclerView.setAdapter(adapter)
        loadFolders()

        // The result is only consumed by the first onResume after creation.
        needsReload = AdHelper.showAd(this, false, true)
    }

    override fun onResume() {
        super.onResume()
        // Ads are turned off only on the resume that directly follows a showAd call returning
        // true. The flag is then cleared, so every later resume turns them back on.
        setAdEnabled(!needsReload)
        needsReload = false
    }

    private fun loadFolders() {
        lifecycleScope.launch(v0_2.c()) {
            // The loading view is shown and hidden in the launching context. Only the query and
            // grouping run inside withContext.
            loadingView.setVisibility(View.VISIBLE)
            withContext(v0_2.b()) {
                // Insertion order keeps each bucket at the position of its first (newest) item.
                // Folders therefore appear by most recent modification, for example buckets seen
                // as 7, 3, 7, 9 give folders 7, 3, 9.
                val folderHashes = LinkedHashSet<Int>()
                val items = if (isImage) queryImages(folderHashes) else queryVideos(folderHashes)

                // Rebuilt from scratch on every load, so calling loadFolders again replaces the
                // list rather than appending to it.
                folders.clear()
                for (folderHash in folderHashes) {
                    val mediaFolder = MediaFolder()
                    mediaFolder.items = ArrayList()
                    folders.add(mediaFolder)
                }

                val storage = StorageUtils.getStoragePath(this@DeviceGalleryActivity)
                for (item in items) {
                    // indexOf on the LinkedHashSet follows insertion order, which matches the
                    // order folders were added above, so idx always points at this item's folder.
                    // The lookup is linear in the number of folders.
                    val idx = folderHashes.indexOf(item.bucketId)
                    val folder = folders[idx]
                    folder.items.add(item)
                    // Overwritten for every item, so the folder shows the bucket name of its last
                    // (oldest) item.
                    folders[idx].name = item.bucketName
                    // a folder is marked once, by whether its first item lies under the storage path
                    if (folders[idx].selected == null && storage.isNotEmpty()) {
                        folders[idx].selected = item.path.startsWith(storage)
                    }
                }
            }
            // Reached only after the whole grouping finishes, so the adapter never sees a partly
            // built list through this path.
            loadingView.setVisibility(View.GONE)
            adapter.notifyDataSetChanged()
        }
    }

    private fun openFolder(item: MediaFolder) {
        setAdEnabled(false)
        val launch = IntentUtils.createIntent(this, DeviceGridViewActivity::class.java)
        // The item list is handed over through MediaCache, not intent extras, and must be stored
        // before the grid activity starts reading it.
        MediaCache.store(item.items)
        launch.putExtra("folder_name", item.name)
        launch.putExtra("output_Folder", outputFolder)
        launch.putExtra("is_image", isImage)
        startForResult(launch) {
            // 1111 from the grid screen closes this picker as well. Any other code is passed to
            // handleResultCode.
            if (it.resultCode == 1111) {
                finish()
            } else {
                handleResultCode(it.resultCode)
            }
        }
    }

    private fun queryImages(folderHashes: MutableSet<Int>): ArrayList<MediaItem> {
        // Only this branch requests RELATIVE_PATH. Items built in the other branch keep whatever
        // relativePath MediaItem starts with.
        if (IntentUtils.hasStoragePermission(this)) {
            val itemList = ArrayList<MediaItem>()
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

                while (it.moveToNext()) {
                    val item = MediaItem()
                    val id = it.getLong(idColumn)
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id,
                    )
                    item.uri = contentUri.toString()
                    // Null columns become empty strings, so later startsWith and display code
                    // never see null.
                    item.path = it.getString(columnDATA) ?: ""
                    item.displayName = it.getString(displayName) ?: ""
                    // bucketId is the folder key. Items with equal ids are grouped into one
                    // folder, whatever their bucket names are.
                    item.bucketId = it.getInt(bucketId)
                    item.bucketName = it.getString(bucketName) ?: ""
                    item.relativePath = it.getString(relativePath) ?: ""
                    itemList.add(item)
                    folderHashes.add(item.bucketId)
                }
                it.close()
            }
            return itemList
        } else {
            val itemList = ArrayList<MediaItem>()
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
                    val item = MediaItem()
                    val id = it.getLong(idColumn)
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id,
                    )
                    item.uri = contentUri.toString()
                    item.path = it.getString(columnDATA) ?: ""
                    item.displayName = it.getString(displayName) ?: ""
                    item.bucketId = it.getInt(bucketId)
                    item.bucketName = it.getString(bucketName) ?: ""
                    itemList.add(item)
                    folderHashes.add(item.bucketId)
                }
                it.close()
            }
            return itemList
        }
    }

    private fun queryVideos(folderHashes: MutableSet<Int>): ArrayList<MediaItem> {
        // Same layout as queryImages, against the video table. RELATIVE_PATH is read only when
        // permission is granted.
        if (IntentUtils.hasStoragePermission(this)) {
            val videos = ArrayList<MediaItem>()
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
                    val item = MediaItem()
                    val id = it.getLong(idColumn)
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        id,
                    )
                    item.uri = contentUri.toString()
                    item.path = it.getString(columnDATA) ?: ""
                    item.displayName = it.getString(displayName) ?: ""
                    item.bucketId = it.getInt(bucketId)
                    item.bucketName = it.getString(bucketName) ?: ""
                    item.relativePath = it.getString(relativePath) ?: ""
                    videos.add(item)
                    folderHashes.add(item.bucketId)
                }
                it.close()
            }
            return videos
        } else {
            val videos = ArrayList<MediaItem>()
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
                    val item = MediaItem()
                    val id = it.getLong(idColumn)
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        id,
                    )
                    item.uri = contentUri.toString()
                    item.path = it.getString(columnDATA) ?: ""
                    item.displayName = it.getString(displayName) ?: ""
                    item.bucketId = it.getInt(bucketId)
                    item.bucketName = it.getString(bucketName) ?: ""
                    videos.add(item)
                    folderHashes.add(item.bucketId)
                }
                it.close()
            }
            return videos
        }
    }

    private class FolderViewHolder internal constructor(convertView: View) :
        RecyclerView.ViewHolder(convertView) {
        private val overallLayout: RelativeLayout =
            itemView.findViewById(R.id.overall_relative_parent)
        internal val thumbnailView: ImageView =
            itemView.findViewById(R.id.imageview1)
        internal val titleView: TextView = itemView.findViewById(R.id.folderNameDisplay)
        internal val moreButton: ImageView = itemView.findViewById(R.id.albumMoreBut)

        init {
            // The icon is set once per holder. onBindViewHolder only toggles its visibility.
            moreButton.setImageResource(R.drawable.ic_sd_card)
        }
    }

    private inner class FolderAdapter :
        RecyclerView.Adapter<FolderViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            val inflater = layoutInflater
            val view = inflater.inflate(R.layout.device_gallery_activity_items, parent, false)
            return FolderViewHolder(view)
        }

        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            val item = folders[position]

            // Title reads as name plus item count, for example "Camera (12)".
            holder.titleView.setText(item.name + " (" + item.items.size + ")")
            if (item.items.isNotEmpty()) {
                val uri = Uri.parse(item.items[0].uri)
                GalleryUtils.loadThumbnail(this@DeviceGalleryActivity, uri, holder.thumbnailView)
            } else {
                // Empty folders fall back to the placeholder, because the thumbnail comes from
                // items[0].
                holder.thumbnailView.setImageResource(R.drawable.placeholder)
            }
            // null (no storage path) and false both hide the icon. INVISIBLE keeps its space so
            // titles stay aligned.
            holder.moreButton.setVisibility(if (item.selected == true) View.VISIBLE else View.INVISIBLE)
            // Only the thumbnail opens the folder, not the whole row.
            holder.thumbnailView
                .setOnClickListener { openFolder(item) }
        }

        override fun getItemCount(): Int {
            return folders.size
        }
    }
}
