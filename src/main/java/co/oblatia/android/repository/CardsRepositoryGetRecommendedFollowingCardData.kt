/*
 * Calls cardService.getRecommendedCardsWithFollowingContent with no argument, unlike the filter
 * variant that passes a filter string, and returns its Response.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun CardsRepository.getRecommendedFollowingCardData(): Response<BookCardsItem> =
    IRServiceProvider.cardService.getRecommendedCardsWithFollowingContent()
