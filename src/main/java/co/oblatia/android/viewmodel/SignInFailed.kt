/*
 * Reports a failed sign-in as an ERROR action carrying a generic failure message.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal fun AccountFragViewModel.signInFailed() {
    updateLoginLiveDataValue(AccountFragViewModel.AccountAction.ERROR.name,IRNetworkResult.Failure("Something went wrong!"))
}
