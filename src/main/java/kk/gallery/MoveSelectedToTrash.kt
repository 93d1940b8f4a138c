/*
 * Takes every selected item of a locked grid out of the locker, one at a time. For each item it
 * sets the progress message on the main thread, then removes the database row. When trash is off
 * it also removes the encrypted file. That removal work runs on the caller's dispatcher. The trash
 * setting is read again for each item, so a change during the loop applies to the items that
 * follow.
 */
package kk.gallery

import app.storage.ProgressDialogFragment
import app.storage.LockedFileDatabase
import app.storage.PreferencesKt.getTrashEnabled
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.files.FileHelper

suspend fun moveSelectedToTrash(activity: LockedGridViewActivity, progressDialog: ProgressDialogFragment) {

    for ((idx, media) in activity.selectedImages.withIndex()) {

        withContext(Dispatchers.Main) {
            // The counter is one-based, so the first of 3 selected items shows 1 and 3.
            val progressMsg = String.format(
                activity.getString(R.string.processing_files),
                idx + 1,
                activity.selectedImages.size
            )
            progressDialog.setMessage(progressMsg)
        }

        // The database row is removed in both branches. With trash enabled, the item is re-added
        // as a trash entry and its file stays on disk.
        LockedFileDatabase.deleteLockedFileById(activity, media.fileId)

        if (getTrashEnabled(activity)) {
            LockedFileDatabase.insertTrashFile(activity, media)
        } else {
            val root = activity.findLockerRoot(media.fileId)

            // The encrypted copy is named by the file id alone, inside the locker folder of the
            // root that findLockerRoot gives for that id.
            val encryptedFile = root + "/.acme_gallerylocker/" + media.fileId

            // Delete encrypted file
            FileHelper.deleteFile(activity, encryptedFile)
        }

    }

    // Keeps the finished progress visible for one second before returning.
    delay(1000)

}
