/*
 * Logs a deletion analytics event only when an owner's delete succeeded, then publishes the
 * success flag in removeListResponse. A non-owner's dislike is never logged.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.model.PlayListInfoItem

import okhttp3.ResponseBody

import retrofit2.Response

suspend fun PlayListOverviewViewModel.removePlayListUiAction(
    response: Response<ResponseBody>?,
    isOwnerOfList: Boolean,
    item: PlayListInfoItem
) {
    if (response?.isSuccessful == true && isOwnerOfList) {
        AnalyticsUtils.logListCreateDeleteEvent(
            getApplication(),
            "List Deleted",
            item.listName,
            item.listOwnerName,
            item.listLikesCount
        )
    }
    // Set after logging. A null response stores null rather than false.
    removeListResponse.value = response?.isSuccessful
}
