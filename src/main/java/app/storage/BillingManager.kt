/*
 * Wraps a billing client for one in-app product. Construction starts the connection, and a
 * successful setup loads that product's details, then replays owned purchases, both on the main
 * dispatcher, before setting the ready flag and calling the init callback. The callback runs after
 * a failed setup too, so it does not by itself signal success. New purchases arrive through
 * onPurchasesUpdated and share processPurchaseList with the refresh path, which shows messages and
 * acknowledges unacknowledged purchases.
 */
package app.storage

import androidx.lifecycle.lifecycleScope
import app.ui.DialogUtils
import utils.AppLogger
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kk.gallery.LockedGalleryActivity
import kk.gallery.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BillingManager(
    private val activity : LockedGalleryActivity,
    iapInitialized : ()->Unit
) : PurchasesUpdatedListener {


    /**
     * Null until querySkuDetailsAsync gets an OK response with at least one entry. After a failed
     * query it stays null, so launchBillingFlow shows the failed-purchase dialog and
     * getFormattedPrice returns null.
     */
    private var productDetails : ProductDetails? = null

    private val productId = "com.sybu.gallerylocker.inapp"

    /**
     * Set to true only after a successful setup has run both queries. No shown code sets it back
     * to false, so launchBillingFlow also checks billingClient.isReady.
     */
    private var ready = false

    /**
     * The client uses this manager as its purchase listener and has pending one-time purchases
     * enabled, so onPurchasesUpdated can receive purchases whose state is not PURCHASED.
     */
    private val billingClient : BillingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult : BillingResult) {
                AppLogger.log("onBillingSetupFinished")
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    // A failed setup still calls iapInitialized but leaves ready false, so later
                    // launchBillingFlow calls show the store-unavailable dialog.
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        iapInitialized()
                        return@launch
                    }
                    // These suspend calls run one after the other, and ready is set only after
                    // both return, so a price read inside iapInitialized already reflects the
                    // details query.
                    querySkuDetailsAsync()
                    refreshPurchasesAsync()

                    ready = true
                    iapInitialized()
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    override fun onPurchasesUpdated(billingResult : BillingResult, purchases : List<Purchase>?) {
        AppLogger.log("onPurchasesUpdated()")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Runs on the main dispatcher because processPurchaseList suspends on message dialogs.
            // Passing true adds the thank-you dialog for a fresh purchase.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                processPurchaseList(purchases, true)
            }

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            AppLogger.log("user cancelling the purchase flow")
        } else {
            AppLogger.log("other error codes")
            DialogUtils.showDialog(activity, activity.getString(R.string.app_name), activity.getString(R.string.error))
        }
    }

    private suspend fun processPurchaseList(purchases :
                                            List<Purchase>, showResult : Boolean = false) {
        AppLogger.log("processPurchaseList() :: " + purchases.size)
        // An empty list shows the failure message and the loop then does nothing. This also
        // happens when the refresh after setup finds no owned purchases.
        if (purchases.isEmpty()) {
            DialogUtils.awaitMessage(activity, "failed")
        }
        // Each purchase gets its own awaited message. For example, one PURCHASED purchase for
        // productId followed by one pending purchase shows Success, then failed.
        for (purchase in purchases) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (purchase.products.contains(productId)) {
                    DialogUtils.awaitMessage(activity, "Success")

                    AppLogger.log("User is PREMIUM")
                    AppLogger.log("purchase.isAcknowledged : " + purchase.isAcknowledged)
                    if (showResult) {
                        DialogUtils.showDialog(
                            activity,
                            activity.getString(R.string.dialog_thanks_title),
                            activity.getString(R.string.dialog_thanks_message)
                        )
                    }

                    // Acknowledge the purchase unless it is already acknowledged.
                    activity.lifecycleScope.launch {
                        // Runs in its own coroutine on the lifecycle scope, so the loop moves on
                        // without waiting for the acknowledgement call.
                        AppLogger.log("GlobalScope.launch")
                        if (purchase.isAcknowledged) {
                            return@launch
                        }
                        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()

                        val acknowledgeResult =
                            billingClient.acknowledgePurchase(acknowledgeParams)
                        // The acknowledgement result is only logged; the purchase is processed the
                        // same way whatever the response code.
                        AppLogger.log("result : " + acknowledgeResult.responseCode)
                        AppLogger.log("debugMessage : " + acknowledgeResult.debugMessage)
                    }
                } else {
                    DialogUtils.awaitMessage(activity, "failed")
                    AppLogger.log("User is NOT PREMIUM")
                }
            } else {
                DialogUtils.awaitMessage(activity, "failed")
                AppLogger.log("purchase state not PURCHASED")
            }
        }
    }

    /**
     * Requests details for productId as an in-app product. The call runs on the IO dispatcher, and
     * productDetails is assigned after resuming on the caller's dispatcher.
     */
    private suspend fun querySkuDetailsAsync() {
        AppLogger.log("querySkuDetails()")
        val skuList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType("inapp")
                .build()
        )
        val skuDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(skuList)
        val skuDetailsResult = withContext(Dispatchers.IO) { billingClient.queryProductDetails(skuDetailsParams.build()) }
        // Only the first entry is kept, since the request names exactly one product.
        if (skuDetailsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK && !skuDetailsResult.productDetailsList.isNullOrEmpty()) productDetails = skuDetailsResult.productDetailsList!![0]
    }

    private suspend fun refreshPurchasesAsync() {
        AppLogger.log("Refreshing purchases.")
        // On an OK response the returned purchases are processed.
        val purchasesResult = withContext(Dispatchers.IO) { billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build()
        ) }
        // Passing false means restored purchases get Success or failed messages and
        // acknowledgement, but no thank-you dialog. The empty check on the next line runs whatever
        // the response code.
        if (purchasesResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) processPurchaseList(purchasesResult.purchasesList, false)
        if (purchasesResult.purchasesList.isEmpty()) AppLogger.log("refreshPurchases() User is NOT PREMIUM")
        AppLogger.log("Refreshing purchases finished.")
    }

    /**
     * Requires both the live connection and the ready flag. billingResult is null only when
     * productDetails is null, and that case shows the check-internet dialog. The outcome of a
     * launched flow arrives later through onPurchasesUpdated.
     */
    fun launchBillingFlow() {
        if (!billingClient.isReady || !ready) {
            DialogUtils.showDialog(
                activity,
                activity.getString(R.string.store_unavailable),
                activity.getString(R.string.no_active_store_connection)
            )
            return
        }
        val billingResult = productDetails?.let {
            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(it)
                            .build()
                    )
                )
                .build()
            billingClient.launchBillingFlow(activity, flowParams)
        }
        if (billingResult == null) {
            DialogUtils.showDialog(
                activity,
                activity.getString(R.string.failed_purchase),
                activity.getString(R.string.check_internet)
            )
        }
    }

    /**
     * Null until the product details load, and also when those details carry no one-time offer.
     */
    fun getFormattedPrice(): String? {
        return productDetails?.oneTimePurchaseOfferDetails?.formattedPrice
    }
}
