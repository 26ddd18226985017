/*
 * Publishes a network result to the model's recommendedUsersData when invoked, replacing whatever
 * value it held before.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal class RecommendedUsersUpdate(
    private val model: CardsViewModel,
    private val response: IRNetworkResult
) {
    operator fun invoke() {
        model.recommendedUsersData.value = response
    }
}
