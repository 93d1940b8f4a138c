/*
 * Records a camera capture in the locked-file database once the camera screen returns. The
 * listener is created with the grid activity and the name of the capture file. On RESULT_OK it
 * launches on the activity's lifecycle scope, inserts one LockedFileBean for the current folder
 * from an IO context, and then reloads the grid back on Main. An image entry carries only its id,
 * name and folder, while a video entry also reads its duration and size from the file before the
 * insert.
 */
package kk.gallery

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.lifecycle.lifecycleScope
import app.storage.LockedFileDatabase
import app.storage.LockedFileBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.files.FileStorage
import app.ui.DialogUtils

/**
 * Because the class implements the function type, an instance can be passed wherever an
 * (ActivityResult) -> Unit callback is taken.
 */
internal class CaptureResultListener(
    private val activity: LockedGridViewActivity,
    private val fileName: String
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {

        // Any result other than RESULT_OK leaves the database unchanged.
        if (result.resultCode == Activity.RESULT_OK) {

            // Result OK - store in DB
            activity.lifecycleScope.launch(Dispatchers.Main) {

                // The database and file reads run on IO. The reload below waits for them and then
                // runs on Main.
                withContext(Dispatchers.IO) {

                    // The stored name is fileId plus an extension picked by mode: .jpg in image
                    // mode, .mp4 otherwise.
                    if (activity.isImageMode) {
                        // fileId is the bare capture name and fileName adds the extension.
                        // loadThumbnail later builds the on-disk path from fileId, so the
                        // extension here only feeds its image-type check.
                        LockedFileDatabase.insertLockedFile(
                            activity, LockedFileBean(
                                fileId = fileName,
                                fileName = fileName + ".jpg",
                                folderName = activity.folderName,
                                isImage = true
                            )
                        )
                    } else {

                        // Duration and size are read from the file under the default root
                        // directory, not through findLockerRoot.
                        val duration = DialogUtils.getVideoDuration(
                            activity,
                            FileStorage.getRootPath(activity) + "/.acme_gallerylocker/" + fileName
                        )

                        val fileSize = DialogUtils.getFileSize(
                            activity,
                            FileStorage.getRootPath(activity) + "/.acme_gallerylocker/" + fileName
                        )

                        LockedFileDatabase.insertLockedFile(
                            activity, LockedFileBean(
                                fileId = fileName,
                                fileName = fileName + ".mp4",
                                folderName = activity.folderName,
                                duration = duration,
                                fileSize = fileSize,
                                isImage = false
                            )
                        )

                    }

                }

                // This runs only after the insert has finished. reloadAfterChange also sets result
                // 1235 and clears any selection.
                activity.reloadAfterChange()

            }


        }

    }
}
