/*
 * Shows a help alert as soon as the object is constructed. The OK button has no listener, so
 * tapping it only dismisses the dialog.
 */
package dialogs

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kk.gallery.R

/** The help screen of the gallery menu: how the locker is used. */
class InfoDialog(activity: Activity) {
    init {
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.home_help_title)
            .setMessage(R.string.home_help_message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
