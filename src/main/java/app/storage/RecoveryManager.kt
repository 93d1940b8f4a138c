/*
 * Scans a hidden locker folder on each storage volume for files that are not yet recorded as
 * locked or trashed, and registers each one as a locked file in the "Old Files" folder. start
 * stores the activity, resets the counter and launches a main-thread coroutine. That coroutine
 * shows a progress dialog, runs the scan on the IO dispatcher and updates the dialog through
 * reportStatus, which switches back to Main. When the scan finishes, the dialog is dismissed and a
 * toast shows the count.
 */
package app.storage

import android.graphics.BitmapFactory
import androidx.lifecycle.lifecycleScope
import app.files.FileStorage
import app.gallery.folder.BaseActivity
import app.ui.DialogUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecoveryManager {

    private lateinit var activity: BaseActivity
    private var recoveredCount: Int = 0

    fun start(activity: BaseActivity) {
        this.activity = activity
        // Reset so that a repeated start reports only this run's recoveries.
        this.recoveredCount = 0
        startRecovery()
    }

    private fun startRecovery() {
        (this.activity).lifecycleScope.launch(Dispatchers.Main) {
            // Show progress dialog
            val progressDialog = ProgressDialogFragment("Recovery", "Preparing recovery...")
            progressDialog.show((this@RecoveryManager.activity).supportFragmentManager, "")
            // Start recovery on IO
            withContext(Dispatchers.IO) {
                delay(2000)
                reportStatus("1", progressDialog)
                val oldNames = LockedFileDatabase.getLockedFilePaths(this@RecoveryManager.activity)
                // A file is skipped when its bare name appears in either list, because the check
                // below compares file.name and not the full path.
                oldNames.addAll(LockedFileDatabase.getTrashPaths(this@RecoveryManager.activity))

                // Get files in `.demo_gallerylocker` folder of every storage
                FileStorage.getStoragePaths(this@RecoveryManager.activity).forEach { storagePath ->
                    val lockerFolder = File(storagePath + "/.demo_gallerylocker") // Hidden folder
                    // listFiles returns null when the folder is missing or unreadable, and that
                    // storage volume is then skipped.
                    lockerFolder.listFiles()?.forEach { file ->
                        if (file.isFile && file.name != "data1.config" && file.name != "data.config" && file.length() > 0
                            && (oldNames.isEmpty() || !oldNames.contains(file.name))) {
                            // The type is decided by trying to decode the file's content, so file
                            // extensions play no part.
                            recoverFile(file, this@RecoveryManager.isImage(file.absolutePath), progressDialog)
                        }
                    }
                }
                reportStatus("2", progressDialog)
                delay(2000)
            }
            progressDialog.dismiss()
            DialogUtils.showToast(this@RecoveryManager.activity, "$recoveredCount recovered successfully")

        }
    }

    private suspend fun recoverFile(
        file: File,
        isImage: Boolean,
        progressDialog: ProgressDialogFragment
    ) {
        recoveredCount++
        if (isImage) {
            LockedFileDatabase.insertLockedFile(
                this@RecoveryManager.activity,
                LockedFileBean(fileId = file.name, fileName = "${file.name}.jpg",
                    folderName = "Old Files", isImage = true)
            )
        } else {
            LockedFileDatabase.insertLockedFile(
                this@RecoveryManager.activity,
                LockedFileBean(fileId = file.name, fileName = "${file.name}.mp4",
                    folderName = "Old Files", isImage = false)
            )
        }
        reportStatus("3", progressDialog)
    }

    private fun isImage(filePath: String): Boolean {
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, options)
            // Only the header is read here, and the width and height stay -1 when the content is
            // not a decodable bitmap, such as a video, so the file counts as a non-image.
            return options.outWidth != -1 && options.outHeight != -1
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Codes "1", "2" and "3" map to messages, and any other code leaves the dialog unchanged.
     */
    private suspend fun reportStatus(status: String, progressDialog: ProgressDialogFragment) {
        withContext(Dispatchers.Main) {
            when (status) {
                "1" -> progressDialog.setMessage("Getting files...")
                "2" -> progressDialog.setMessage("Finalizing recovery...")
                "3" -> progressDialog.setMessage("$recoveredCount file(s) recovered")
            }
        }
    }
}
