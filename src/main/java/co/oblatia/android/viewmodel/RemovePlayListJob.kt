/*
 * Removes a play list when the caller owns it and dislikes it otherwise, then passes the response
 * to removePlayListUiAction on the main dispatcher.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.PlayListInfoItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlayListOverviewViewModel.removePlayListJob(
    isOwnerOfList: Boolean,
    listId: Long,
    item: PlayListInfoItem
) {
    val response =
        if (isOwnerOfList.not()) {
            repository.disLikePlayList(listId)
        } else {
            repository.removePlayList(listId)
        }
    // Only owners clear the list's download entry, together with its book object ids. This happens
    // whether or not the server call succeeded.
    if (isOwnerOfList) {
        if (UserAccountPrefsHelper.getInstance(getApplication()).isListIsInDownloads(listId)) {
            UserAccountPrefsHelper.getInstance(getApplication())
                .removePlayListFromDownloads(listId, item.bookObjectIds.toMutableList())
        }
    }
    withContext(Dispatchers.Main) {
        removePlayListUiAction(response, isOwnerOfList, item)
    }
}
