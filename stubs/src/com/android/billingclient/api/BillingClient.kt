// Stand-in for Play Billing's BillingClient. Google Play can't be reached here, and the stand-in
// answers unpaid: there are no purchases and no purchase history, product details are made from the
// ids the app queries (see ProductDetails), and a purchase flow can't be shown, so it ends as
// cancelled by the user. Only a test's own call to addPurchaseForTest adds a purchase, which the
// purchase queries then list by its type; only a test's own completePurchaseFlowForTest lets the
// next launched flow end with a purchase, and only setPriceForTest gives a product a price. The
// app's own subscription checks are untouched.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    private var connected = false

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(): Builder = this

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun build(): BillingClient = BillingClient(listener)
    }

    val isReady: Boolean
        get() = connected

    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        post { listener.onBillingSetupFinished(ok()) }
    }

    fun endConnection() {
        connected = false
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        val history = owned(skuType)
        post { listener.onPurchaseHistoryResponse(ok(), history) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val details = productDetailsFor(params)
        post { listener.onProductDetailsResponse(ok(), details) }
    }

    internal fun productDetailsFor(params: QueryProductDetailsParams): MutableList<ProductDetails> =
        params.productList.map { ProductDetails(it.productId, it.productType, synchronized(testPrices) { testPrices[it.productId] }) }.toMutableList()

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val purchases = owned(params.productType)
        post { listener.onQueryPurchasesResponse(ok(), purchases) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val bought = synchronized(testPurchases) { nextFlowPurchase?.also { testPurchases.add(it); nextFlowPurchase = null } }
        if (bought != null) {
            post { listener?.onPurchasesUpdated(ok(), mutableListOf(bought.second)) }
            return ok()
        }
        val result = BillingResult(BillingResponseCode.USER_CANCELED, "Google Play purchase screen is not available here")
        post { listener?.onPurchasesUpdated(result, null) }
        return result
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val known = synchronized(testPurchases) { testPurchases.any { it.second.purchaseToken == params.purchaseToken } }
        val result = if (known) ok() else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token")
        post { listener.onAcknowledgePurchaseResponse(result) }
    }

    private fun owned(productType: String): MutableList<Purchase> =
        synchronized(testPurchases) { testPurchases.filter { it.first == productType }.map { it.second }.toMutableList() }

    private fun ok() = BillingResult(BillingResponseCode.OK, "")

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post { action() }
    }

    companion object {
        private val testPurchases = ArrayList<Pair<String, Purchase>>()
        private var nextFlowPurchase: Pair<String, Purchase>? = null
        private val testPrices = HashMap<String, ProductDetails.PricingPhase>()

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)

        /** For tests only: makes Play report this purchase of the given product type ("subs"/"inapp"). */
        @JvmStatic
        fun addPurchaseForTest(productType: String, purchase: Purchase) {
            synchronized(testPurchases) { testPurchases.add(productType to purchase) }
        }

        /** For tests only: the next launched purchase flow ends OK with this purchase, which Play then owns. */
        @JvmStatic
        fun completePurchaseFlowForTest(productType: String, purchase: Purchase) {
            synchronized(testPurchases) { nextFlowPurchase = productType to purchase }
        }

        /** For tests only: Play's price for a product (billingPeriod "P1M"/"P1Y"; "" for a one-time product). */
        @JvmStatic
        fun setPriceForTest(productId: String, formattedPrice: String, priceAmountMicros: Long, currencyCode: String, billingPeriod: String) {
            synchronized(testPrices) { testPrices[productId] = ProductDetails.PricingPhase(formattedPrice, priceAmountMicros, currencyCode, billingPeriod) }
        }

        /** For tests only: drops the purchases, the pending flow purchase and the prices set by a test. */
        @JvmStatic
        fun clearPurchasesForTest() {
            synchronized(testPurchases) { testPurchases.clear(); nextFlowPurchase = null }
            synchronized(testPrices) { testPrices.clear() }
        }
    }
}
