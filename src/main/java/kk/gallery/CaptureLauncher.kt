/*
 * Opens the camera app for a photo or, outside image mode, a video, and has it write into a file
 * created on the IO dispatcher. The coroutine runs on the activity's lifecycle scope, so it is
 * cancelled with the activity. setLockOnResume(false) is called before anything else. The result
 * goes to a CaptureResultListener that gets the same item name.
 */
package kk.gallery

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CaptureLauncher(private val activity: LockedGridViewActivity) : () -> Unit {

    override fun invoke() {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            activity.setLockOnResume(false)
            // The millisecond timestamp names both the output file and the listener's item, so
            // both refer to the same capture.
            val itemName = System.currentTimeMillis().toString()

            // The output file is created off the main thread
            val captureUri: Uri = withContext(Dispatchers.IO) {
                createCaptureFile(activity, itemName)
            }

            // Only the intent launch is inside this try, so a failure in createCaptureFile is not
            // caught here.
            try {
                val intent = if (activity.isImageMode) {
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                } else {
                    Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                activity.launchForResult(intent, CaptureResultListener(activity, itemName))
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
