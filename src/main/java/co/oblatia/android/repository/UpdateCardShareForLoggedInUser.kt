/*
 * Has the same shape as updateCardShare but calls cardService.updateCardShareForLoggedinUser
 * instead, and the Response comes back unchecked.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun updateCardShareForLoggedInUser(cardId: Long): Response<BookCardsResponse> =
    IRServiceProvider.cardService.updateCardShareForLoggedinUser(cardId)
