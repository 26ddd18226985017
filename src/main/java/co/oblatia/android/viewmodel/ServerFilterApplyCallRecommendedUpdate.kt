/*
 * Publishes a recommended-cards network result by assigning it to the view model's
 * recommendedCardsResponse when invoke runs.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal class ServerFilterApplyCallRecommendedUpdate(
    private val viewModel: CardsViewModel,
    private val cardsResponse: IRNetworkResult
) {
    fun invoke() {
        viewModel.recommendedCardsResponse.value =
            cardsResponse
    }
}
