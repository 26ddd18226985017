/*
 * Publishes a network result to getSuggestionsResponse, which the by-book variant also writes, so
 * later results replace earlier ones.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal class SuggestionsByGoogleBookResponseUpdate (
    private val model: CardsViewModel,
    private val response: IRNetworkResult
) {

    operator fun invoke() {
        model.getSuggestionsResponse.value = response
    }
}
