/*
 * Stores the given cards response as the view model's recommendedCardsResponse value, replacing
 * whatever it held.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

class ServerFilterFollowingContentUpdate(
    private val viewModel: CardsViewModel,
    private val cardsResponse: IRNetworkResult,
) {
    operator fun invoke() {
        viewModel.recommendedCardsResponse.value = cardsResponse
    }
}
