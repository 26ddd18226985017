/*
 * Sends a bulk like and unlike list to the repository and returns its network result unchanged,
 * even though the list and its entries may be null.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal class ServerFilterApplyCallLikedUnlikedRequest(
    private val viewModel: CardsViewModel,
    private val finalListToSendServer: ArrayList<HashMap<String, LinkedHashSet<Long?>?>?>?
) {
    suspend fun invoke(): IRNetworkResult {
        return viewModel.repository.saveLikeAndUnlikedBulk(finalListToSendServer)
    }
}
