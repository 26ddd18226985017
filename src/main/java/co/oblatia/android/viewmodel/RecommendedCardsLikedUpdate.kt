/*
 * Stores the non-null liked-cards result in likedCardsResponse, replacing any earlier one.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal fun CardsViewModel.updateLikedCardsResponse(likedResponseData: IRNetworkResult) {
    likedCardsResponse.value = likedResponseData
}
