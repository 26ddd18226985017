/*
 * Hands a string map to the user account service to validate an in-app product purchase and
 * returns the unchecked Retrofit Response; it suspends, so it must be called from a coroutine.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.PurchaseValidationResponse
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

suspend fun validatePurchasedInAppProductRequest(bodyDataMap: HashMap<String, String>): Response<PurchaseValidationResponse> =
    IRServiceProvider.userAccountService.validatePurchasedInAppProduct(bodyDataMap)
