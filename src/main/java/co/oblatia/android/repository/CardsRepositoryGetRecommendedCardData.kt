/*
 * Sends offset, limit and subjectId unchanged, in that order, to
 * cardService.getRecommendedCardsContent. It keeps no paging state, so every offset comes from the
 * caller.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun CardsRepository.getRecommendedCardData(
    offset: Int,
    limit: Int,
    subjectId: String
): Response<BookCardsItem> =
    IRServiceProvider.cardService.getRecommendedCardsContent(offset, limit, subjectId)
