/*
 * Stores the recommended cards result, possibly null, in recommendedCardsResponse.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal fun CardsViewModel.setRecommendedCardsResponse(cardsResponse: IRNetworkResult?) {
    recommendedCardsResponse.value = cardsResponse
}
