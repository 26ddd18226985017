package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

/**
 * Coroutine to update the recommended cards response data.
 * This function is called in the [CardsViewModel] class.
 *
 * @param response The [IRNetworkResult] containing response data to be updated.
 */
internal suspend fun CardsViewModel.filtersResponsePost(response: IRNetworkResult) {
    // Writes the same holder as recommendedCardsFetch, and must also run on the main thread.
    recommendedCardsResponse.value = response
}
