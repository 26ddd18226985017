package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

/**
 * Coroutine to update liked cards data after sending liked and unliked cards to server.
 * This function is called in the [CardsViewModel] class.
 *
 * @param likedUnlikedData The [IRNetworkResult] containing liked and unliked cards data to be updated.
 */
 internal suspend fun CardsViewModel.filtersLikedPost(likedUnlikedData: IRNetworkResult) {
    // There is no dispatcher switch here, so callers must already be on the main thread.
    likedCardsResponse.value = likedUnlikedData
}
