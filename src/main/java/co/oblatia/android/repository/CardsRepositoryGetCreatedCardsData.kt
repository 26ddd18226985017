/*
 * Suspending extension on CardsRepository that forwards to cardService.getCreatedCardsData and
 * returns its Retrofit Response unchanged.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.GetCardsResponse
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun CardsRepository.getCreatedCardsData(): Response<GetCardsResponse> =
    IRServiceProvider.cardService.getCreatedCardsData()
