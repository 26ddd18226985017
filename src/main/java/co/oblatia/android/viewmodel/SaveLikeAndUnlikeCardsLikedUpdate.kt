/*
 * Publishes a like or unlike network result by assigning it to the view model's likedCardsResponse
 * when invoke runs.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal class SaveLikeAndUnlikeCardsLikedUpdate(
    private val viewModel: CardsViewModel,
    private val response: IRNetworkResult
) {
    fun invoke() {
        viewModel.likedCardsResponse.value = response
    }
}
