/*
 * Writes a like or unlike network result into the view model's likedCardsResponse when invoke
 * runs.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal class ServerFilterApplyCallLikedUpdate(
    private val viewModel: CardsViewModel,
    private val likedUnlikedData: IRNetworkResult
) {
    fun invoke() {
        viewModel.likedCardsResponse.value =
            likedUnlikedData
    }
}
