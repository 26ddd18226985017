/*
 * Stores a like/unlike network result in the model's likedCardsResponse value.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

fun updateLikedCardsResponse(model: CardsViewModel, likedUnlikedData: IRNetworkResult) {
    model.likedCardsResponse.value = likedUnlikedData
}
