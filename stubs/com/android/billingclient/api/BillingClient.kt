// Stand-in for the Play Billing client library (com.android.billingclient.api, not used from the
// registry). A plain local store: it connects at once, sells nothing (no product details, so no
// purchase flow can start) and reports the user as NOT purchased (an empty purchase list). It can
// never complete a purchase by itself: a purchase exists only after a test calls
// BillingClient.recordTestPurchase(productId) (clearTestPurchases() forgets them again); the app
// itself never calls either. Only the members BillingManager uses.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        private var pending: PendingPurchasesParams? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases(params: PendingPurchasesParams) = apply { pending = params }

        fun build(): BillingClient {
            checkNotNull(pending) { "enablePendingPurchases() must be called" }
            return BillingClient(checkNotNull(listener) { "setListener() must be called" })
        }
    }

    private val main = Handler(Looper.getMainLooper())

    /** True once the connection is set up. */
    var isReady = false
        private set

    /**
     * Setup always succeeds on the next main-loop turn, and no disconnect is ever reported. The
     * real client binds to the Play Store service, so its setup may fail or disconnect later.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        main.post {
            isReady = true
            stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
        }
    }

    /** The stand-in store has no product to sell: the flow fails with ITEM_UNAVAILABLE. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "No product is sold by the store stand-in")
        main.post { listener.onPurchasesUpdated(result, null) }
        return result
    }

    internal fun result(code: Int, message: String = "") =
        BillingResult(if (isReady) code else BillingResponseCode.SERVICE_DISCONNECTED, message)

    companion object {
        // productId -> acknowledged, for purchases recorded by tests only
        private val testPurchases = LinkedHashMap<String, Boolean>()

        // The context is ignored here. The real builder keeps it to reach the Play service.
        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** TEST ONLY: records an owned, unacknowledged purchase of [productId]. */
        @JvmStatic
        @Synchronized
        fun recordTestPurchase(productId: String) {
            testPurchases[productId] = false
        }

        /** TEST ONLY: forgets every recorded purchase. */
        @JvmStatic
        @Synchronized
        fun clearTestPurchases() = testPurchases.clear()

        @Synchronized
        internal fun ownedPurchases() = testPurchases.map { (id, ack) -> Purchase(listOf(id), "test-token-$id", ack) }

        @Synchronized
        internal fun acknowledge(token: String): Boolean {
            val id = testPurchases.keys.firstOrNull { "test-token-$it" == token } ?: return false
            testPurchases[id] = true
            return true
        }
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String)

/**
 * Built from plain fields here, whereas the real Purchase is parsed from the store's JSON and may
 * also be PENDING.
 */
class Purchase internal constructor(
    val products: List<String>,
    val purchaseToken: String,
    val isAcknowledged: Boolean,
) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    /** Only recorded (test) purchases exist, and they are complete. */
    val purchaseState = PurchaseState.PURCHASED
}

/** Never created by the stand-in (it offers no product); the type BillingManager reads. */
class ProductDetails private constructor(val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)
}

class ProductDetailsResult internal constructor(
    val billingResult: BillingResult,
    val productDetailsList: List<ProductDetails>?,
)

class PurchasesResult internal constructor(val billingResult: BillingResult, val purchasesList: List<Purchase>)
