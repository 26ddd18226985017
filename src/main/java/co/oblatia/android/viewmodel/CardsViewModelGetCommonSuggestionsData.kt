/*
 * Moves a suggestions result supplied by the caller onto getSuggestionsResponse, assigning it on
 * the main dispatcher from a global coroutine without checking whether it succeeded.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * get common suggestions
 */

@DelicateCoroutinesApi
fun CardsViewModel.getCommonSuggestionsData(response: IRNetworkResult) = GlobalScope.launch {
    withContext(Dispatchers.Main) {
        getSuggestionsResponse.value = response
    }
}
