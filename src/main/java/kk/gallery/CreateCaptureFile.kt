/*
 * Makes sure an empty file with the given name exists inside the locker directory under the
 * storage root, and returns a FileProvider content Uri for it, which can be granted to another
 * app. The boolean results of mkdirs and createNewFile are ignored, and createNewFile throws
 * IOException if the file cannot be created.
 */
package kk.gallery

import android.net.Uri
import androidx.core.content.FileProvider
import app.files.FileStorage
import java.io.File

suspend fun createCaptureFile(activity: LockedGridViewActivity, encryptedFileName: String): Uri {
    val encryptedFileDir = File(
        FileStorage.getRootPath(activity) + "/.acme_gallerylocker"
    )
    // mkdirs and createNewFile leave existing entries untouched, so repeated names reuse the same
    // file.
    encryptedFileDir.mkdirs()

    val encryptedFile = File(encryptedFileDir, encryptedFileName)
    encryptedFile.createNewFile()

    // The authority is the package name and must match the FileProvider declared for this app.
    val contentUri =
        FileProvider.getUriForFile(activity, activity.packageName, encryptedFile)

    return contentUri
}
