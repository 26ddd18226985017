package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

/**
 * Replaces thirdpartyOblatiaBooks with the response as given, null included.
 */
internal fun CardsViewModel.updateLibraryOfOtherUser(response: IRNetworkResult?) {
    thirdpartyOblatiaBooks.value = response
}
