/*
 * Fetches book suggestions for a volume string through cardService, always passing the constant
 * true as the first argument and returning the Response unchecked.
 */
package co.oblatia.android.repository

import co.oblatia.android.CardCreation.Model.BookSuggestions
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun getSuggestionsByGoogleBook(volume: String): Response<BookSuggestions> =
    IRServiceProvider.cardService.getSuggestionsByGoogleBook(true, volume)
