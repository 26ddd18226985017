/*
 * Forwards a batch of card id sets to cardService.saveLikedCardAndUnlikedCard in one call, and a
 * null at any nesting level passes through unchanged.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun saveLikeAndUnlikedBulk(syncCardAction: ArrayList<HashMap<String, LinkedHashSet<Long?>?>?>?): Response<BookCardsResponse> =
    IRServiceProvider.cardService.saveLikedCardAndUnlikedCard(syncCardAction)
