/*
 * Stores the given response, null included, in cardsOfOtherUser unchanged.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal fun CardsViewModel.updateCreatedCardsOfOtherProfile(response: IRNetworkResult?) {
    cardsOfOtherUser.value = response
}
