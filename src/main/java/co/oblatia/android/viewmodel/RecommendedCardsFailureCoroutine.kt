package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

/**
 * Coroutine to handle failures in fetching recommended cards.
 * This function is called in the [CardsViewModel] class when the recommended cards fetch fails.
 *
 */
internal suspend fun CardsViewModel.recommendedCardsFailure() {
    // postValue can be called from any thread; the real failure cause is never passed on.
    recommendedCardsResponse.postValue(IRNetworkResult.Failure("oops something failed"))
}
