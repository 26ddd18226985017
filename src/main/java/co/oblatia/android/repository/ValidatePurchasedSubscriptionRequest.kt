/*
 * Hands a string map to the user account service to validate a subscription purchase and returns
 * its Retrofit Response untouched; it suspends, so it must run inside a coroutine.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.PurchaseValidationResponse
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

suspend fun validatePurchasedSubscriptionRequest(bodyDataMap: HashMap<String, String>): Response<PurchaseValidationResponse> =
    IRServiceProvider.userAccountService.validatePurchasedSubscription(bodyDataMap)
