/*
 * Treats a validated purchase as a login, then posts the same result to
 * purchaseValidationLiveData.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

fun AccountFragViewModel.publishPurchaseSuccess(userResponse: IRNetworkResult) {
    updateLoginLiveDataValue(AccountFragViewModel.AccountAction.LOG_IN.name, userResponse)
    purchaseValidationLiveData.value = userResponse
}
