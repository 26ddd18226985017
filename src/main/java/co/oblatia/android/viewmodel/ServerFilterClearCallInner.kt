/*
 * Reads the session subject into the shared holder, then sends pending card metrics and the bulk
 * like and unlike save at the same time in the caller's scope. It applies both results on the main
 * dispatcher, metrics first. Afterwards it either fetches recommended cards for the given offset
 * and limit or calls serverFollowingContent.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.CardMetricsContent
import co.oblatia.android.model.SaveLikesModel
import co.oblatia.android.utils.DataMarshal
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class ServerFilterClearCallInner(
    private val subjectId: Ref.ObjectRef<String?>,
    private val viewModel: CardsViewModel,
    private val saveLikeModel: SaveLikesModel,
    private val shouldReqRecommendations: Boolean,
    private val offset: Int,
    private val limit: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Overwrites the holder shared with the caller; the later !! uses require this subject to
        // be non-null.
        subjectId.element = SessionManagerHelper.getInstance().subject
        // update pending cardMetrics
        val sendModel: Ref.ObjectRef<CardMetricsContent> = Ref.ObjectRef()
        sendModel.element =
            viewModel.getPendingMetricsList(subjectId.element!!, saveLikeModel.cardMetricList.filterNotNull())

        //NetworkCall
        val list = DataMarshal
            .convertDataAsLikeAPINeeded(
                saveLikeModel.cardActionLikeList,
                saveLikeModel.cardActionUnLikeList
            )
        // Started in the caller's scope, so this save runs alongside the metrics update below.
        val deferredLike = scope.async {
            SaveLikedUnlikedBulk(viewModel, list).invoke()
        }

        val deferred = scope.async {
            UpdateCardMetrics(viewModel, sendModel).invoke()
        }

        // The list order fixes the indices: 0 is the metrics result and 1 is the like save result,
        // so swapping the list would swap the two updates.
        val apiResponse = listOf(deferred, deferredLike).awaitAll()
        val cardMetricsResponse = apiResponse[0]
        val saveLikedUnlikedBulkResponse = apiResponse[1]

        withContext(Dispatchers.Main) {
            ServerFilterApplyCallMetricsUpdate(viewModel, cardMetricsResponse).invoke()
        }
        withContext(Dispatchers.Main) {
            ServerFilterApplyCallLikedUpdate(viewModel, saveLikedUnlikedBulkResponse).invoke()
        }
        when {
            // The recommendation request reuses the subject read from the session at the start.
            shouldReqRecommendations -> {
                // get recommended cards
                val cardsResponse = viewModel.repository.getRecommendedCardData(
                    offset,
                    limit,
                    subjectId.element!!
                )
                withContext(Dispatchers.Main) {
                    ServerFilterApplyCallRecommendedUpdate(viewModel, cardsResponse).invoke()
                }
            }
            else -> {
                viewModel.serverFollowingContent()
            }
        }
    }
}
