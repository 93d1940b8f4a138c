/*
 * Copies each selected locked file into a share directory under the storage root, using its
 * display name. It returns FileProvider URIs whose authority is the package name. A selected file
 * may sit under a different locker root, so each item's root is looked up on its own.
 */
package kk.gallery

import android.net.Uri
import androidx.core.content.FileProvider
import app.files.FileHelper
import java.io.File
import kotlinx.coroutines.delay
import app.files.FileStorage

suspend fun LockedGridViewActivity.shareFiles(): java.util.ArrayList<Uri> {
    val arrayList = java.util.ArrayList<Uri>()
    for (mediaItem in selectedImages) {
        val sb = findLockerRoot(mediaItem.fileId)
        val file = File(FileStorage.getRootPath(this@shareFiles) + "/.acme_gallerylocker/share")
        // mkdirs does nothing if the directory already exists, so calling it on every pass does no
        // harm.
        file.mkdirs()
        FileHelper.copyFile("$sb/.acme_gallerylocker/${mediaItem.fileId}", file.absolutePath + "/${mediaItem.fileName}")
        arrayList.add(FileProvider.getUriForFile(
            this@shareFiles,
            packageName, File(file.absolutePath + "/" + mediaItem.fileName)
        ))
    }
    // The method waits 500 ms after the last copy before returning the list.
    delay(500)
    return arrayList
}
