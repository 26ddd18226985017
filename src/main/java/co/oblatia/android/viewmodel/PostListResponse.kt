/*
 * Publishes a list result to listResponse, replacing its previous value.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

fun PlayListOverviewViewModel.postListResponse(result: IRNetworkResult) {
    listResponse.value = result
}
