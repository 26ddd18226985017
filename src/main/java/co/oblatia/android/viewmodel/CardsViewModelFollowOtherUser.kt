/*
 * Hands a follow result fetched elsewhere to the followOtherUser field of CardsViewModel; a global
 * coroutine moves to the main dispatcher and assigns it without inspecting it.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * post the follow response for other user
 * @param response [IRNetworkResult]
 */

@DelicateCoroutinesApi
fun CardsViewModel.followOtherUser(response: IRNetworkResult) =
    GlobalScope.launch {
        withContext(Dispatchers.Main) {
            followOtherUser.value = response
        }
    }
