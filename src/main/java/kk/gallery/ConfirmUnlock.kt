/*
 * Starts the restore flow for the grid's selection. With items selected, it passes the first one's
 * fileId to moveItemToVault and then offers a confirm dialog whose count is read from
 * selectedImages when the callback runs, not when the flow started. unlockSelected runs only if
 * the user confirms. With nothing selected it shows a toast and returns without suspending.
 */
package kk.gallery

import app.ui.DialogUtils

suspend fun confirmUnlock(activity: LockedGridViewActivity) {
    if (activity.selectedImages.isNotEmpty()) {
        // Only the first selected item's fileId goes to moveItemToVault. The dialog is shown only
        // from its callback.
        val fileName = activity.selectedImages[0].fileId
        activity.moveItemToVault(fileName) {

            // Show confirmation
            val message = String.format(
                activity.getString(R.string.restore_to_gallery_message),
                activity.selectedImages.size
            )
            DialogUtils.showConfirmDialog(activity,
                activity.getString(R.string.confirm),  // Dialog Title
                message,  // Dialog Message
                activity.getString(R.string.confirm),  // Confirm Button Text
                { activity.unlockSelected() } // Confirm Action
            )

        }
    } else {
        DialogUtils.showToast(activity, activity.getString(R.string.no_file_selected))
    }
}
