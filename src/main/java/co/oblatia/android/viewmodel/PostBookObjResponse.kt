/*
 * Publishes a book object response to bookObjResponse, replacing its previous value.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

fun PlayListOverviewViewModel.postBookObjResponse(response: IRNetworkResult) {
    bookObjResponse.value = response
}
