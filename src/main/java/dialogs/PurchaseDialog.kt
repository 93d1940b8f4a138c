/*
 * Builds and shows the prompt in its initializer and picks the message text by whether a price
 * string was passed. Nothing keeps a reference to the shown dialog, so the caller cannot dismiss
 * or update it later. Cancel has no listener and only closes the dialog.
 */
package dialogs

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kk.gallery.R

/**
 * Offers the one-time purchase: shows its price (or that none is known yet) and, on "Buy", runs
 * onBuy, which starts BillingManager's purchase flow (that flow shows "store unavailable" itself
 * when the store is not ready).
 */
class PurchaseDialog(activity: Activity, price: String?, onBuy: () -> Unit) {
    init {
        val message = if (price != null) activity.getString(R.string.home_purchase_price, price)
        else activity.getString(R.string.home_purchase_no_price)
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.home_purchase_title)
            .setMessage(message)
            .setPositiveButton(R.string.home_purchase_buy) { _, _ -> onBuy() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
