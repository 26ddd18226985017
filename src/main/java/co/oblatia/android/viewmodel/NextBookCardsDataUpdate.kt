/*
 * Overwrites bookCardsResponse with the given response; a null response is stored as is.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal fun CardsViewModel.updateNextBookCardsData(response: IRNetworkResult?) {
    bookCardsResponse.value = response
}
