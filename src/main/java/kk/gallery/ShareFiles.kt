package kk.gallery

import android.net.Uri
import androidx.core.content.FileProvider
import files.FileHelper
import java.io.File
import kotlinx.coroutines.delay
import storage.StoragePaths

/**
 * Copies each selected file into the share directory under its file name and returns content URIs
 * for them.
 */
suspend fun LockedGridViewActivity.shareFiles(): java.util.ArrayList<Uri> {
    val arrayList = java.util.ArrayList<Uri>()
    for (mediaItem in selectedImages) {
        val sb = getStoragePathForFile(mediaItem.getFileId())
        val file = File(StoragePaths.getAppStoragePath(this@shareFiles) + "/.acme_gallerylocker/share")
        file.mkdirs()
        FileHelper.copyFile("$sb/.acme_gallerylocker/${mediaItem.getFileId()}", file.absolutePath + "/${mediaItem.getFileName()}")
        // The authority is the package name, so that FileProvider must cover the share directory.
        arrayList.add(FileProvider.getUriForFile(
            this@shareFiles,
            packageName, File(file.absolutePath + "/" + mediaItem.getFileName())
        ))
    }
    delay(500)
    return arrayList
}
