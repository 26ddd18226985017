/*
 * Passes filter to cardService.getRecommendedCardsWithFollowingContent, the same service method
 * the no-argument following-card call uses, and returns its Response directly.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun CardsRepository.getFollowingCardDataWithFilter(filter: String): Response<BookCardsItem> =
    IRServiceProvider.cardService.getRecommendedCardsWithFollowingContent(filter)
