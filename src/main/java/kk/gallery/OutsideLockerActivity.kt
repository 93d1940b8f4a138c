/*
 * Takes media shared into the app through single or multiple send intents and moves the shared
 * images and videos into a hidden locker folder, recording each one in LockedFileDatabase.
 * onCreate resolves each shared Uri to a file path on a background dispatcher, drops paths inside
 * the app's own data directory, and sorts the rest into imagePaths and videoPaths; it also loads
 * the existing locked album names. checkSelection then either reports that nothing usable arrived
 * or asks for confirmation, and only the positive button leads, through moveItemsToVault, to
 * lockFiles. pathUnavailable is set during resolution and read later to choose the error message.
 */
package kk.gallery

import app.storage.ProgressDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import app.gallery.folder.VaultImportActivity
import app.storage.LockedFileBean
import app.storage.LockedFileDatabase
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import utils.AppLogger
import utils.StringUtils
import app.ui.DialogUtils
import app.files.FileHelper

/**
 * The fields below are filled once in onCreate's background block and read afterwards on the main
 * thread by the dialogs and by lockFiles.
 */
class OutsideLockerActivity : VaultImportActivity() {
    /**
     * Set by resolveUriPath when a content query has no DATA column; checkSelection reads it to
     * explain an empty selection as an unavailable path rather than as no media.
     */
    private var pathUnavailable = false

    /**
     * Turns a shared Uri into a filesystem path. A Uri whose path already names an existing file
     * is used directly; otherwise the content resolver is asked for the MediaStore DATA column of
     * the first row. It returns an empty string when that column is absent.
     */
    private fun resolveUriPath(uri: Uri): String? {
        if (uri.path != null && StringUtils.fileExists(uri.path!!)) {
            return uri.path
        }

        // A null cursor means the provider gave no answer, so the Uri's own path, possibly null,
        // is returned unchanged.
        val cursor = contentResolver.query(uri, null, null, null, null)
            ?: return uri.path

        return cursor.use {
            it.moveToFirst()
            val column = it.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            val filePath: String
            // getColumnIndex returns -1 when the provider has no DATA column, and the upper bound
            // check keeps getString within the cursor's columns.
            if (column != -1 && column < it.columnCount) {
                filePath = it.getString(column)
            } else {
                pathUnavailable = true
                filePath = ""
            }
            it.close()
            filePath
        }
    }

    /**
     * Walks from the canonical form of path up through its parents and reports whether any of them
     * equals the canonical app data directory. Canonical forms resolve symbolic links and dot
     * segments before the comparison. For example, with data dir /data/data/pkg, the path
     * /data/data/pkg/files/a.jpg reaches the base after two parent steps and returns true.
     */
    private fun isInsideAppDataDir(path: String): Boolean {
        return try {
            val base = File(applicationInfo.dataDir).canonicalFile
            var current: File? = File(path).canonicalFile
            while (current != null) {
                if (current == base) return true
                current = current.parentFile
            }
            false
        } catch (e: IOException) {
            true
        }
    }

    /**
     * Accepted paths, split by type; they drive the confirmation count, the vault move and
     * lockFiles.
     */
    private val imagePaths: ArrayList<String> = arrayListOf()
    private val videoPaths: ArrayList<String> = arrayListOf()
    /**
     * Album names already in the locked database, loaded in onCreate; lockFiles checks them to
     * decide whether the From gallery album record must be written.
     */
    private var imageAlbums: ArrayList<String> = arrayListOf()
    private var videoAlbums: ArrayList<String> = arrayListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)

        // The progress dialog is shown on the main thread, the database and content resolver work
        // runs on Dispatchers.Default, and the returned flag decides which dialog follows.
        lifecycleScope.launch(Dispatchers.Main) {
            val progressDialog =
                ProgressDialogFragment(getString(R.string.please_wait), "Getting info")

            progressDialog.show(supportFragmentManager, "")

            var isSuccess = withContext(Dispatchers.Default) {
                var result = true

                delay(1000)
                imageAlbums =
                    LockedFileDatabase.getLockedFolderPaths(this@OutsideLockerActivity, "image")
                videoAlbums =
                    LockedFileDatabase.getLockedFolderPaths(this@OutsideLockerActivity, "video")

                try {
                    // ACTION_SEND carries one Uri in EXTRA_STREAM and ACTION_SEND_MULTIPLE carries
                    // a list. Any other action leaves both path lists empty, which checkSelection
                    // reports as nothing selected.
                    if (this@OutsideLockerActivity.intent.action == Intent.ACTION_SEND) {

                        var uri: Uri? = IntentCompat.getParcelableExtra(
                            this@OutsideLockerActivity.intent,
                            Intent.EXTRA_STREAM,
                            Uri::class.java
                        )

                        if (uri != null) {
                            val path = resolveUriPath(uri)
                            // A path is kept only if it resolved, lies outside the app's data
                            // directory, and is recognised as an image or a video; anything else
                            // is dropped without a message.
                            if (path != null && !isInsideAppDataDir(path)) {
                                if (StringUtils.isImageFile(path)) {
                                    imagePaths.add(path)
                                } else if (StringUtils.isVideoFile(path)) {
                                    videoPaths.add(path)
                                }
                            }
                        }

                    } else if (this@OutsideLockerActivity.intent.action == Intent.ACTION_SEND_MULTIPLE) {
                        // A multiple-send intent without EXTRA_STREAM in its extras yields null
                        // here and adds nothing.
                        val multipleData =
                            if (this@OutsideLockerActivity.intent.extras != null && this@OutsideLockerActivity.intent.extras!!.containsKey(
                                    Intent.EXTRA_STREAM
                                )
                            ) {
                                IntentCompat.getParcelableArrayListExtra(
                                    this@OutsideLockerActivity.intent,
                                    Intent.EXTRA_STREAM,
                                    Uri::class.java
                                )
                            } else null

                        if (multipleData != null) {
                            for (uri in multipleData) {
                                val path = resolveUriPath(uri)
                                if (path != null && !isInsideAppDataDir(path)) {
                                    if (StringUtils.isImageFile(path)) {
                                        imagePaths.add(path)
                                    } else if (StringUtils.isVideoFile(path)) {
                                        videoPaths.add(path)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppLogger.log("Exception:: ${Unit}")
                    // Any exception while reading the intent or resolving paths leads to the
                    // path-unavailable alert, even if some paths were already collected.
                    result = false
                }

                result
            }

            progressDialog.dismiss()

            // Success only means no exception was thrown; the lists may still be empty, which
            // checkSelection handles.
            if (isSuccess) {
                checkSelection()
            } else {
                DialogUtils.showAlert(
                    this@OutsideLockerActivity,
                    getString(R.string.lock_file),
                    getString(R.string.path_unavailable)
                ) {
                    finish()
                }
            }
        }
    }

    /**
     * Ends the flow with an alert when both lists are empty, and otherwise moves on to the
     * confirmation dialog; closing the alert finishes the activity.
     */
    private fun checkSelection() {
        if (imagePaths.isEmpty() && videoPaths.isEmpty()) {
            // Show error that no image/video found.
            AppLogger.log("Condition false")

            var message = if (pathUnavailable) {
                getString(R.string.path_unavailable)
            } else {
                getString(R.string.no_im_vid_selected)
            }

            DialogUtils.showAlert(
                this@OutsideLockerActivity,
                getString(R.string.lock_file),
                message,
            ) {
                finish()
            }
            return
        }

        AppLogger.log("Condition true")
        showConfirmDialog()
    }


    /**
     * Records each collected file under the From gallery album, moves it into a hidden folder on
     * the same storage root and updates the progress dialog per file. It runs in MainScope rather
     * than lifecycleScope, so the activity's lifecycle does not cancel it. When all files are done
     * it shows a toast and finishes.
     */
    private fun lockFiles() {
        // show progress
        // add file to db one by one

        MainScope().launch(Dispatchers.Main) {
            val progressDialog = ProgressDialogFragment(
                getString(R.string.please_wait),
                getString(R.string.processing)
            )
            progressDialog.show(supportFragmentManager, "")

            withContext(Dispatchers.Default) {
                // total covers both lists and is the denominator in every progress message.
                val total = imagePaths.size + videoPaths.size

                if (imagePaths.isNotEmpty()) {

                    // A record with only an id, the album name and the type is inserted, and only
                    // when From gallery was missing from the album names loaded in onCreate.
                    if (!imageAlbums.contains("From gallery")) {
                        LockedFileDatabase.insertLockedFile(
                            this@OutsideLockerActivity, LockedFileBean(
                                fileId = System.currentTimeMillis().toString(),
                                folderName = "From gallery",
                                isImage = true
                            )
                        )
                    }

                    imagePaths.forEachIndexed() { index, path ->
                        withContext(Dispatchers.Main) {
                            progressDialog.setMessage(
                                String.format(
                                    getString(R.string.processing_progess),
                                    index + 1,
                                    total
                                )
                            )
                        }

                        // hidden folder on the same storage root as the file
                        val rootPath = findStorageRootFor(path)
                        val tempFolder = File("$rootPath/.acme_gallerylocker")
                        // The folder is created on demand; if it still does not exist afterwards,
                        // the file is skipped with no database record and no move.
                        if (!tempFolder.exists()) {
                            FileHelper.createHiddenFolder(this@OutsideLockerActivity, tempFolder)
                        }

                        if (tempFolder.exists()) {
                            // The name is the clock plus the index, so files handled in the same
                            // millisecond still differ. With the clock at 1000, three images
                            // become 1000, 1001 and 1002 even if the clock has not moved.
                            val newName = (System.currentTimeMillis() + index).toString()

                            // The record is written before the move and pairs the new name, used
                            // as fileId, with the original file name.
                            LockedFileDatabase.insertLockedFile(
                                this@OutsideLockerActivity, LockedFileBean(
                                    fileId = newName,
                                    fileName = StringUtils.getFileName(path),
                                    folderName = "From gallery",
                                    isImage = true
                                )
                            )

                            FileHelper.moveFile(
                                this@OutsideLockerActivity,
                                path,
                                "${tempFolder.absolutePath}/${newName}"
                            )

                            // After the move, the source file's parent folder is passed to
                            // scanMediaFiles.
                            DialogUtils.scanMediaFiles(this@OutsideLockerActivity, listOf(StringUtils.getParentPath(path)))
                        }
                    }
                }

                if (videoPaths.isNotEmpty()) {
                    // This is the same album check as for images, but the record has isImage
                    // false, so the video album entry is a separate record.
                    if (!videoAlbums.contains("From gallery")) {
                        LockedFileDatabase.insertLockedFile(
                            this@OutsideLockerActivity, LockedFileBean(
                                fileId = System.currentTimeMillis().toString(),
                                folderName = "From gallery",
                                isImage = false
                            )
                        )
                    }

                    videoPaths.forEachIndexed() { index, path ->

                        withContext(Dispatchers.Main) {
                            progressDialog.setMessage(
                                String.format(
                                    getString(R.string.processing_progess),
                                    index + 1,
                                    total
                                )
                            )
                        }


                        val rootPath = findStorageRootFor(path)
                        val tempFolder = File("$rootPath/.acme_gallerylocker")
                        if (!tempFolder.exists()) {
                            FileHelper.createHiddenFolder(this@OutsideLockerActivity, tempFolder)
                        }

                        // With three images and the clock still at 1000, the first video gets
                        // fileId 1003, one past the last image name, 1002.
                        if (tempFolder.exists()) {
                            // Past the images' names, which may run ahead of the clock.
                            val newName = (System.currentTimeMillis() + imagePaths.size + index).toString()


                            LockedFileDatabase.insertLockedFile(
                                this@OutsideLockerActivity, LockedFileBean(
                                    fileId = newName,
                                    fileName = StringUtils.getFileName(path),
                                    folderName = "From gallery",
                                    isImage = false
                                )
                            )

                            FileHelper.moveFile(
                                this@OutsideLockerActivity,
                                path,
                                "${tempFolder.absolutePath}/${newName}"
                            )

                            DialogUtils.scanMediaFiles(this@OutsideLockerActivity, listOf(StringUtils.getParentPath(path)))
                        }
                    }
                }

                delay(500)
            }
            // hide progress

            progressDialog.dismiss()

            // toast and finish
            DialogUtils.showToast(this@OutsideLockerActivity, getString(R.string.files_locked))
            finish()
        }


    }

    /**
     * Asks the user to confirm locking imagePaths.size + videoPaths.size files. The dialog is not
     * cancelable, so only its two buttons close it, and Cancel finishes the activity without
     * locking anything.
     */
    private fun showConfirmDialog() {

        var message = String.format(
            getString(R.string.confirm_lock_mesage),
            imagePaths.size + videoPaths.size
        )

        val confirmDialog = MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.lock_file))
            .setCancelable(false)
            .setMessage(message)

        confirmDialog.setNegativeButton(getString(R.string.cancel)) { dialog, which ->
            finish()
            return@setNegativeButton
        }

        // Confirming wraps every collected path, images first and then videos, in a LockedFileBean
        // holding only filePath. It hands that list to moveItemsToVault and passes lockFiles as
        // the block run from it.
        confirmDialog.setPositiveButton(getString(R.string.lock_file)) { dialog, which ->
            lifecycleScope.launch(Dispatchers.Main) {
                val lockedFileList = arrayListOf<LockedFileBean>()

                imagePaths.forEach { lockedFileList.add(LockedFileBean(filePath = it)) }
                videoPaths.forEach { lockedFileList.add(LockedFileBean(filePath = it)) }

                moveItemsToVault(lockedFileList) {
                    lockFiles()
                }
            }
        }

        confirmDialog.create().show()
    }
}
