/*
 * Moves each selected file out of its locker into UnLocked_files/<folder> under the same root. The
 * progress message is updated on the main dispatcher for each file. The database record is
 * deleted, and the new path is added to arrayList, only when the move succeeds. At the end, the
 * notification gets every path in arrayList, including any the caller had already put there.
 */
package kk.gallery

import app.storage.LockedFileDatabase
import app.storage.ProgressDialogFragment
import app.files.FileHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.ui.DialogUtils

suspend fun LockedGridViewActivity.unlockFiles(arrayList: java.util.ArrayList<String>, progressDialog: ProgressDialogFragment) {
    for ((index, mediaItem) in selectedImages.withIndex()) {
        // The count starts at 1, so the third of five files shows 3 and 5.
        val j = index + 1

        withContext(Dispatchers.Main) {
            progressDialog.setMessage(String.format(
                getString(R.string.saving_file_count_text),
                *arrayOf(j, selectedImages.size)
            ))
        }

        val sb = findLockerRoot(mediaItem.fileId)

        // The folder name is trimmed, so leading or trailing spaces do not make a separate
        // directory.
        val file = File(sb + "/UnLocked_files/" + mediaItem.folderName.trim())

        if (!file.exists()) {
            FileHelper.createDirectory(this@unlockFiles, file)
        }

        // exists() is checked again because createDirectory may have failed; a file with no target
        // directory stays locked.
        if (file.exists() && FileHelper.moveFile(
            this@unlockFiles,
            sb + "/.acme_gallerylocker/${mediaItem.fileId}",
            file.absolutePath + "/${mediaItem.fileName}"
        )) {
            LockedFileDatabase.deleteLockedFileById(this@unlockFiles, mediaItem.fileId)
            arrayList.add(file.absolutePath + "/" + mediaItem.fileName)
        }
    }

    DialogUtils.notifyFilesUnlocked(this@unlockFiles, arrayList)

    // After notifying, the method waits one second before returning.
    delay(1000)
}
