// Stand-in for Play Billing's ProductDetails. Play's catalogue can't be reached here, so the details
// are made from what the app asks for: the product id and type it queried, with that id as the title
// and name, one offer (token "<productId>:base") for a subscription, and no prices (Play sets those),
// so every pricing-phase list is empty and one-time products have no offer, unless a test's own
// BillingClient.setPriceForTest gave the product a price.
package com.android.billingclient.api

class ProductDetails internal constructor(val productId: String, val productType: String, private val price: PricingPhase? = null) {
    val title: String
        get() = productId

    val name: String
        get() = productId

    val description: String
        get() = ""

    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?
        get() = if (productType == BillingClient.ProductType.SUBS) listOf(SubscriptionOfferDetails("$productId:base", listOfNotNull(price))) else null

    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?
        get() = price?.takeIf { productType == BillingClient.ProductType.INAPP }?.let { OneTimePurchaseOfferDetails(it.formattedPrice, it.priceAmountMicros, it.priceCurrencyCode) }

    class SubscriptionOfferDetails internal constructor(val offerToken: String, phases: List<PricingPhase>) {
        val pricingPhases: PricingPhases = PricingPhases(phases)
        val offerTags: List<String> = emptyList()
    }

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase internal constructor(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val billingPeriod: String
    )

    class OneTimePurchaseOfferDetails internal constructor(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String
    )

    override fun toString(): String = "ProductDetails{productId='$productId', productType='$productType'}"
}
