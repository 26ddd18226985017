/*
 * Publishes the user-specific lists result to userSpecificListsResponse unchanged, for observers.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

suspend fun PlayListOverviewViewModel.userSpecificListsAction(result: IRNetworkResult) {
    userSpecificListsResponse.value = result
}
