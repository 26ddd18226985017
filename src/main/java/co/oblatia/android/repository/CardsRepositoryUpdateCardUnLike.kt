/*
 * Forwards a card id to the shared card service's unlike call and returns the raw Retrofit
 * response unchecked.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

suspend fun cardsRepositoryUpdateCardUnLike(cardId: Long): Response<BookCardsResponse> =
    IRServiceProvider.cardService.updateUnLikedCard(cardId)
