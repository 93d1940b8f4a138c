/*
 * Handles an activity result by copying its code into the activity's selection mode, reloading
 * only when the code is 1235.
 */
package kk.gallery

import androidx.activity.result.ActivityResult

internal class ActivityResultHandler(private val activity: LockedGridViewActivity) :
    (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        // The code is stored for every result, including ones that trigger no reload.
        activity.selectionMode = result.resultCode
        if (result.resultCode == 1235) {
            activity.reloadAfterChange()
        }
    }
}
