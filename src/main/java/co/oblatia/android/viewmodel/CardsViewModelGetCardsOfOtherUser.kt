/*
 * Publishes a result of fetching another user's cards, obtained by the caller, to
 * cardsOfOtherUser; the global coroutine switches to the main dispatcher before the assignment.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * get cards from other user
 * @param response [IRNetworkResult]
 */

@DelicateCoroutinesApi
fun CardsViewModel.getCardsOfOtherUser(response: IRNetworkResult) = GlobalScope.launch {
    withContext(Dispatchers.Main) {
        cardsOfOtherUser.value = response
    }
}
