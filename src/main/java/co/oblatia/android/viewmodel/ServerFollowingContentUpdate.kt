/*
 * Replaces the view model's recommendedCardsResponse value with the given cards response,
 * unchanged.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

class ServerFollowingContentUpdate(
    private val viewModel: CardsViewModel,
    private val cardsResponse: IRNetworkResult,
) {
    operator fun invoke() {
        viewModel.recommendedCardsResponse.value = cardsResponse
    }
}
