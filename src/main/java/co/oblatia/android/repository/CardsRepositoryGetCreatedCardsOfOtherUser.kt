/*
 * Passes loginId straight to cardService.getCreatedCardsDataOfOtherUser and returns that call's
 * Retrofit Response as is, with no checks or mapping here.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.GetCardsResponse
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun CardsRepository.getCreatedCardsOfOtherUser(loginId: Long): Response<GetCardsResponse> =
    IRServiceProvider.cardService.getCreatedCardsDataOfOtherUser(loginId)
