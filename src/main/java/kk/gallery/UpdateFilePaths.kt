/*
 * After a 500 ms pause, stores the encoded absolutePath as the path of every selected item, with
 * one database update per item.
 */
package kk.gallery

import app.storage.LockedFileDatabase
import kotlinx.coroutines.delay
import utils.StringUtils

suspend fun LockedGridViewActivity.updateFilePaths(absolutePath: String) {
    delay(500)
    for (mediaItem in selectedImages) {
        LockedFileDatabase.updateLockedFilePath(
            this@updateFilePaths,
            StringUtils.encodeName(absolutePath),
            mediaItem.fileId
        )
    }
}
