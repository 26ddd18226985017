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
        // cardId must hold a number; otherwise nothing is fetched.
        val id = cardId.toLongOrNull() ?: return@launch
        val response = repository.getCardNotification(id)
        withContext(Dispatchers.Main) {
            cardNotificationData.value = response
        }
    }
