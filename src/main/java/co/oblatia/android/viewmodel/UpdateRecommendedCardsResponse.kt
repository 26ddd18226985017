/*
 * Stores a recommended-cards network result in the model's recommendedCardsResponse value.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

fun updateRecommendedCardsResponse(model: CardsViewModel, cardsResponse: IRNetworkResult) {
    model.recommendedCardsResponse.value = cardsResponse
}
