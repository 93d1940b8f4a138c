// Stand-in for the Play Billing client's Kotlin extensions (billing-ktx, not used from the
// registry): suspend queries against the store stand-in of BillingClient.kt.
package com.android.billingclient.api

/** The stand-in store offers no product: OK with an empty list. */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
    ProductDetailsResult(result(BillingClient.BillingResponseCode.OK), emptyList())

/** Owned one-time purchases: empty unless a test recorded one. */
suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult {
    val result = result(BillingClient.BillingResponseCode.OK)
    // Only the "inapp" type returns purchases, so a subscription query always comes back empty
    // here, unlike the real client.
    val owned = if (result.responseCode == BillingClient.BillingResponseCode.OK && params.productType == "inapp")
        BillingClient.ownedPurchases() else emptyList()
    return PurchasesResult(result, owned)
}

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    if (!isReady) return result(BillingClient.BillingResponseCode.OK)
    return if (BillingClient.acknowledge(params.purchaseToken)) result(BillingClient.BillingResponseCode.OK)
    else result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "No such purchase")
}
