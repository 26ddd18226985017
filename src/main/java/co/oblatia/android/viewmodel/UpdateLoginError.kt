/*
 * Publishes a fixed Failure under the ERROR action name, so no detail of the actual failure
 * reaches observers.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal fun AccountFragViewModel.updateLoginError() {
    updateLoginLiveDataValue(
        AccountFragViewModel.AccountAction.ERROR.name,
        IRNetworkResult.Failure("Something went wrong!")
    )
}
