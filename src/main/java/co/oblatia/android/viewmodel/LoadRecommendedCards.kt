/*
 * Refreshes the recommended subject on the IO dispatcher, then sends the pending like/unlike
 * actions and the card metrics as two concurrent requests, and publishes both responses on the
 * main thread. It then fetches recommended cards for the session subject at the given offset and
 * limit, and posts a failure result if that fetch throws.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.model.CardMetricsContent
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.DataMarshal
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun loadRecommendedCards(
    cardActionLikeList: MutableList<Long>, cardActionUnLikeList: MutableList<Long>,
    model: CardsViewModel, cardListMetrics: MutableList<CardMetrics>,
    subjectId: Ref.ObjectRef<String>, offset: Int, limit: Int
) {
    withContext(Dispatchers.IO) {
        model.fetchRecommendedSubject(subjectId)
    }
    // Read only after fetchRecommendedSubject returns, so the subject used below is the one current after
    // that step.
    val sendSubId = Ref.ObjectRef<String>().apply { element = SessionManagerHelper.getInstance().subject }
    val likeAndUnlikedParam =
        DataMarshal.convertDataAsLikeAPINeeded(cardActionLikeList, cardActionUnLikeList)
    val sendModel = Ref.ObjectRef<CardMetricsContent>().apply { element = model.getPendingMetricsList(sendSubId.element, cardListMetrics) }
    // Both requests run in parallel; results come back as [metrics, liked/unliked]
    val apiResponse = coroutineScope {
        val likedUnlikedResponse = async { model.repository.saveLikeAndUnlikedBulk(likeAndUnlikedParam) }
        val metricsResponse = async { model.repository.updateRecommendedCardsMetric(sendModel.element) }
        // awaitAll returns results in argument order, so the metrics result comes first; if either
        // request throws, coroutineScope cancels the other and rethrows.
        awaitAll(metricsResponse, likedUnlikedResponse)
    }
    // The indices depend on the argument order passed to awaitAll.
    withContext(Dispatchers.Main) { updateMetricsListResponse(model, apiResponse[0]) }
    withContext(Dispatchers.Main) { updateLikedCardsResponse(model, apiResponse[1]) }
    // Only this last fetch is caught here; failures in the earlier steps propagate to the caller.
    try {
        withContext(Dispatchers.IO) { model.fetchRecommendedCards(sendSubId, offset, limit) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            model.recommendedCardsResponse.postValue(IRNetworkResult.Failure("oops something failed"))
        }
    }
}
