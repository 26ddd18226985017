/*
 * Posts a fixed failure message to purchaseValidationLiveData. It sets value directly, so call it
 * on the main thread.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

fun AccountFragViewModel.publishPurchaseValidationFailure() {
    purchaseValidationLiveData.value =
        IRNetworkResult.Failure("Purchase validation failed, Please try again after some time!")
}
