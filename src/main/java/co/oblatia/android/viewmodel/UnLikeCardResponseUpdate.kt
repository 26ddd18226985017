/*
 * Publishes an unlike result to likedCardsResponse, the same field the like update writes, so
 * observers see one stream.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal class UnLikeCardResponseUpdate (
    private val model: CardsViewModel,
    private val response: IRNetworkResult
) {

    operator fun invoke() {
        model.likedCardsResponse.value = response
    }
}
