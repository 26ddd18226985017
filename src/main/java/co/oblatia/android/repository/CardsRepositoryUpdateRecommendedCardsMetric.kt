/*
 * Sends one card metrics object through the shared card service and returns the raw Retrofit
 * response, whose body is left unparsed.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.CardMetricsContent
import co.oblatia.android.network.service.IRServiceProvider
import okhttp3.ResponseBody
import retrofit2.Response

suspend fun cardsRepositoryUpdateRecommendedCardsMetric(cardMetric: CardMetricsContent):Response<ResponseBody> =
    IRServiceProvider.cardService.saveCardMetricsListContent(cardMetric)
