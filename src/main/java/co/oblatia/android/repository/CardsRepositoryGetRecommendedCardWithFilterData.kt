/*
 * Works like the recommended-card call above but adds categories between limit and subjectId. All
 * four arguments go unchanged to cardService.getRecommendedCardsWithFilterContent, and its
 * Response is returned.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun CardsRepository.getRecommendedCardWithFilterData(
    offset: Int,
    limit: Int,
    categories: String,
    subjectId: String
): Response<BookCardsItem> =
    IRServiceProvider.cardService.getRecommendedCardsWithFilterContent(
        offset,
        limit,
        categories,
        subjectId
    )
