/*
 * Publishes a list network result to listResponse unchanged, for observers.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

suspend fun PlayListOverviewViewModel.updatedDataForListAction(result: IRNetworkResult) {
    listResponse.value = result
}
