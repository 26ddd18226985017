/*
 * Publishes a network result to getSuggestionsResponse; the Google-book variant writes the same
 * field, so the last write wins.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal class SuggestionsByBookResponseUpdate (
    private val model: CardsViewModel,
    private val response: IRNetworkResult
) {

    operator fun invoke() {
        model.getSuggestionsResponse.value = response
    }
}
