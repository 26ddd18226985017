// Stand-in for Play Billing's Kotlin extension (billing-ktx): product details as a suspend call.
package com.android.billingclient.api

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
    ProductDetailsResult(BillingResult(BillingClient.BillingResponseCode.OK, ""), productDetailsFor(params))
