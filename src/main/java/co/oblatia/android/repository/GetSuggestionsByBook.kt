/*
 * Forwards the book id to cardService.getSuggestionsByBook and returns its Retrofit Response
 * unchanged, with no status check here.
 */
package co.oblatia.android.repository

import co.oblatia.android.CardCreation.Model.BookSuggestions
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun getSuggestionsByBook(bookId: Long): Response<BookSuggestions> =
    IRServiceProvider.cardService.getSuggestionsByBook(bookId)
