/*
 * Publishes a network result to the model's likedCardsResponse when invoked; the unlike update
 * writes this same field.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal class LikeCardResponseUpdate (
    private val model: CardsViewModel,
    private val response: IRNetworkResult
) {

    operator fun invoke() {
        model.likedCardsResponse.value = response
    }
}
