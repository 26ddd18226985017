/*
 * Publishes a like/unlike result by storing it in likedCardsResponse.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal fun CardsViewModel.setLikedCardsResponse(likedUnlikedData: IRNetworkResult?) {
    likedCardsResponse.value = likedUnlikedData
}
