package co.oblatia.android.viewmodel

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * get card details for a card_Id
 * @param cardId [String]
 */

@DelicateCoroutinesApi
fun CardsViewModel.getCardNotificationData(cardId: String="") =
    GlobalScope.launch {
        // An empty cardId, the default, is forwarded unchanged; the repository decides what that
        // returns.
        val response = repository.getCardNotificationData(cardId)
        withContext(Dispatchers.Main) {
            cardNotificationData.value = response
        }
    }
