/*
 * Assigns the passed network result directly to the view model's recommendedCardsResponse value,
 * with no checks.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

class ServerWithFilterFollowingContentUpdate(
    private val viewModel: CardsViewModel,
    private val cardsResponse: IRNetworkResult,
) {
    operator fun invoke() {
        viewModel.recommendedCardsResponse.value = cardsResponse
    }
}
