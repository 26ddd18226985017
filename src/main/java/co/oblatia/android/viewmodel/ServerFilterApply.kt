/*
 * Applies a comma-separated filter: it posts the parsed ids through serverFilterClear, then sends
 * pending metrics and like/unlike actions in parallel, then fetches recommended cards. Network
 * calls run on IO, each result is published on Main, and the stages run in that order.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.SaveLikesModel
import co.oblatia.android.model.UserSelectedFilterToPost
import co.oblatia.android.utils.DataMarshal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Posts the selected filter ids, syncs pending metrics and like/unlike actions,
 * then loads the recommended cards for the filter.
 */

internal suspend fun CardsViewModel.serverFilterApply(
    initialSubjectId: String?,
    saveLikeModel: SaveLikesModel,
    offset: Int,
    limit: Int,
    selectFilter: String
) {
    var subjectId = initialSubjectId
    val selectedFilterId: MutableList<Int> = ArrayList()
    // Parts are trimmed and then parsed, so "3, 7" gives [3, 7]; an empty or non-numeric part
    // makes toInt throw.
    val selectedFilterString = selectFilter.split(",")
    for (i in selectedFilterString) {
        selectedFilterId.add(i.trim().toInt())
    }
    // This post finishes before the next block starts, and a null subject is posted as an empty
    // string.
    withContext(Dispatchers.IO) {
        serverFilterClear(
            UserSelectedFilterToPost(
                selectedFilterId,
                subjectId ?: ""
            )
        )
    }

    withContext(Dispatchers.IO) {
        // The subject is reread from the session here, and each !! on it throws if it is null.
        subjectId = SessionManagerHelper.getInstance().subject
        val metricsList = getPendingMetricsList(subjectId!!, saveLikeModel.cardMetricList.filterNotNull())

        val actionList = DataMarshal.convertDataAsLikeAPINeeded(
            saveLikeModel.cardActionLikeList,
            saveLikeModel.cardActionUnLikeList
        )
        val likedListAsync = async { filtersLikedUnliked(actionList) }

        val metricsListAsync = async { filtersMetrics(metricsList) }
        // awaitAll keeps argument order, so response[0] is the metrics result and response[1] the
        // like result.
        awaitAll(metricsListAsync, likedListAsync).let { response ->
            response[0].let { metricsData ->
                withContext(Dispatchers.Main) {
                    setMetricsListResponse(metricsData)
                }

            }

            response[1].let { likedUnlikedData ->
                withContext(Dispatchers.Main) {
                    setLikedCardsResponse(likedUnlikedData)
                }
            }
        }

        // This runs only after both posts finish, and it passes the raw selectFilter string rather
        // than the parsed ids.
        repository.getRecommendedCardWithFilterData(
            offset,
            limit,
            selectFilter,
            subjectId!!
        ).let { cardsResponse ->
            withContext(Dispatchers.Main) {
                setRecommendedCardsResponse(cardsResponse)
            }

        }
    }
}
