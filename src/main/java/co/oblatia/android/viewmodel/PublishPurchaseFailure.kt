/*
 * Republishes a failed result's error message on purchaseValidationLiveData. Passing anything
 * other than a Failure makes the cast throw.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

fun AccountFragViewModel.publishPurchaseFailure(validatePurchaseResult: IRNetworkResult) {
    purchaseValidationLiveData.value =
        IRNetworkResult.Failure((validatePurchaseResult as IRNetworkResult.Failure).errorMessage)
}
