/*
 * Sends a like or dislike request for a playlist through the view model's repository. On a 200
 * response it switches to the main dispatcher to log an analytics event and to publish isLiked
 * through likeUnlikeObserver.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.PlayListInfoItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlayListOverviewViewModel.updateListLikeUnlikeStatusRequest(
    isLiked: Boolean, listId: Long, currentPlayListInfoItem: PlayListInfoItem,
) {

    // A false isLiked sends the dislike request and true sends the like request; a null result
    // skips everything below.
    val result = if (!isLiked) {
        repository.disLikePlayList(listId)
    } else {
        repository.likePlayList(listId)
    }

    result?.let {

        // The response must be successful and also exactly code 200, so a 204 success leaves the
        // observer unchanged.
        if (it.isSuccessful && it.code() == 200) {

            withContext(Dispatchers.Main) {
                isLiked?.let {
                    if (it) {
                        AnalyticsUtils.logListEvent(
                            getApplication(),
                            "List Liked",
                            currentPlayListInfoItem
                        )
                    } else {

                        val list_owner = currentPlayListInfoItem.loginId
                        // Unliking is logged as a library removal only when the stored account's
                        // id differs from the list's loginId. A missing account or id counts as
                        // not the owner.
                        var isOwner = false

                        UserAccountPrefsHelper.getInstance(getApplication()).getUserAccount()
                            ?.let { user ->

                                user.id?.let { user_id ->
                                    if (list_owner == user_id) {
                                        isOwner = true
                                    }
                                }
                            }

                        if (!isOwner) {
                            AnalyticsUtils.logListEvent(
                                getApplication(),
                                "List Removed from Library",
                                currentPlayListInfoItem
                            )
                        }
                    }
                }

                likeUnlikeObserver.value = isLiked

            }

        }
    }
}
