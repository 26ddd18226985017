/*
 * Stores a card-creation network result in the view model's cardCreationResponse value when invoke
 * runs.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal class SendCreateCardDataUpdate(
    private val viewModel: CardsViewModel,
    private val response: IRNetworkResult
) {
    fun invoke() {
        viewModel.cardCreationResponse.value = response
    }
}
