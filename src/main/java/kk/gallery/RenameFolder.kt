/*
 * Renames the folder in the database on the IO dispatcher, then updates folderName and the action
 * bar title.
 */
package kk.gallery

import app.storage.LockedFileDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import utils.StringUtils

suspend fun LockedGridViewActivity.renameFolder(dialogText: String) {
    withContext(Dispatchers.IO) {
        // The old name is passed encoded but the new name raw, along with "image" or "video".
        LockedFileDatabase.renameLockedFolder(
            this@renameFolder,
            dialogText,
            StringUtils.encodeName(folderName),
            if (isImageMode) "image" else "video"
        )
        // folderName must still hold the old name until the call above has run.
        folderName = dialogText
    }
    // This runs back on the caller's dispatcher, after the IO block has returned.
    supportActionBar?.title = folderName
}
