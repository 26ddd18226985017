/*
 * Forwards a card id to cardService.updateLikedCard and returns its BookCardsResponse Response
 * without checking status.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun updateCardLike(cardId: Long): Response<BookCardsResponse> =
    IRServiceProvider.cardService.updateLikedCard(cardId)
