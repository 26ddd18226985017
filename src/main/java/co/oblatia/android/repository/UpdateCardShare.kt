/*
 * Passes a card id to cardService.updateCardShare and returns the BookCardsResponse Response
 * exactly as received.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun updateCardShare(cardId: Long): Response<BookCardsResponse> =
    IRServiceProvider.cardService.updateCardShare(cardId)
