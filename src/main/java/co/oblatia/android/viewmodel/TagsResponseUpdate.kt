/*
 * Publishes a network result to the model's getTagsResponse when invoked, replacing its previous
 * value.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal class TagsResponseUpdate (
    private val model: CardsViewModel,
    private val response: IRNetworkResult
) {

    operator fun invoke() {
        model.getTagsResponse.value = response
    }
}
