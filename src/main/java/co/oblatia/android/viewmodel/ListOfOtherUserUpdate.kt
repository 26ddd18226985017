/*
 * Replaces thirdpartyListBooks with the given response, passing null through unchanged.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal fun CardsViewModel.updateListOfOtherUser(response: IRNetworkResult?) {
    thirdpartyListBooks.value = response
}
