/*
 * Passes bookId and selectedToggle, in that order, to cardService.getNextBookCardsContent and
 * returns its Retrofit Response without looking at status or body.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun CardsRepository.getNextBookCardData(bookId: Long, selectedToggle: String): Response<BookCardsResponse> =
    IRServiceProvider.cardService.getNextBookCardsContent(bookId, selectedToggle)
