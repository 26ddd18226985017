/*
 * Publishes an already obtained network result on the view model's created-card deletion field,
 * launching a global coroutine that switches to the main dispatcher before assigning it.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * delete card from memory
 * @param response [IRNetworkResult]
 */

@DelicateCoroutinesApi
fun CardsViewModel.deleteCreatedCards(response: IRNetworkResult) = GlobalScope.launch {
    withContext(Dispatchers.Main) {
        deleteCreatedCardData.value = response
    }
}
