/*
 * Sends a like or an unlike for one card through the model's repository and, on success, resyncs
 * the locally stored cards.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.network.IRNetworkResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LikeOrUnlikeCardRequest (
    private val shouldPerformLike: Boolean,
    private val model: CardsViewModel,
    private val cardId: Long
) {
    // On a 200 response the local cards are replaced and the card's notification data is reloaded on the main thread
    suspend operator fun invoke() {
        // When shouldPerformLike is false, updateCardUnLike is called, otherwise updateCardLike;
        // both results are then checked the same way.
        val result = if(!shouldPerformLike) {
            model.repository.updateCardUnLike(cardId)
        } else {
            model.repository.updateCardLike(cardId)
        }
        if(result is IRNetworkResult.Success) {
            // Errors, success codes other than 200, and bodies that are not a BookCardsResponse
            // are dropped without storing anything.
            if(result.response.code() == 200) {
                (result.response.body() as? BookCardsResponse)?.let { 
                    // Deletion runs before insertion, so the freshly inserted bookCards are not
                    // removed by it.
                    model.deleteLocalData()
                    model.insertCardsInLocal(it.bookCards)
                    withContext(Dispatchers.Main) {
                        model.getCardNotificationData(cardId)
                    }
                }
            }
        }
    }
}
