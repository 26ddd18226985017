/*
 * Publishes a reset-password response to login state, tagged with the RESET_PASSWORD action name.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

fun AccountFragViewModel.resetPasswordResult(response: IRNetworkResult) {
    updateLoginLiveDataValue(AccountFragViewModel.AccountAction.RESET_PASSWORD.name,response)
}
