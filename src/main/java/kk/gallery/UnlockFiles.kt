package kk.gallery

import app.storage.LockedFileDatabase
import dialogs.ProgressDialogFragment
import files.FileHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ui.DialogUtils

suspend fun LockedGridViewActivity.unlockFiles(arrayList: java.util.ArrayList<String>, progressDialog: ProgressDialogFragment) {
    for ((index, mediaItem) in selectedImages.withIndex()) {
        // One-based, giving messages like "1 of 3".
        val j = index + 1

        // The progress dialog is only touched on the main thread.
        withContext(Dispatchers.Main) {
            progressDialog.setMessage(String.format(
                getString(R.string.saving_file_count_text),
                *arrayOf(j, selectedImages.size)
            ))
        }

        val sb = getStoragePathForFile(mediaItem.getFileId())

        val file = File(sb + "/UnLocked_files/" + mediaItem.getFolderName().trim())

        // Checked again below because the directory creation may fail.
        if (!file.exists()) {
            FileHelper.makeDirectory(this@unlockFiles, file)
        }

        // The database row is deleted and the path recorded only after a successful move, so
        // failed items stay locked.
        if (file.exists() && FileHelper.moveFile(
            this@unlockFiles,
            sb + "/.acme_gallerylocker/${mediaItem.getFileId()}",
            file.absolutePath + "/${mediaItem.getFileName()}"
        )) {
            LockedFileDatabase.deleteLockedFileById(this@unlockFiles, mediaItem.getFileId())
            arrayList.add(file.absolutePath + "/" + mediaItem.getFileName())
        }
    }

    // Receives only the paths that were actually moved.
    DialogUtils.notifyFilesUnlocked(this@unlockFiles, arrayList)

    delay(1000)
}
