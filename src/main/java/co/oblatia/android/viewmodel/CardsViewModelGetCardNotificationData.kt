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
        // cardId must hold a number: the empty default makes toLong throw.
        val response = repository.getCardNotification(cardId.toLong())
        withContext(Dispatchers.Main) {
            cardNotificationData.value = response
        }
    }
