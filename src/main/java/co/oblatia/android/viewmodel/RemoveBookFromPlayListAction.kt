/*
 * Stores whether removing a title succeeded and, on success, takes the title's object id out of
 * the player's queue map when that id is queued.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.helper.AudioPlayerHelper

import okhttp3.ResponseBody

import retrofit2.Response

suspend fun PlayListOverviewViewModel.removeBookFromPlayListAction(
    it: Response<ResponseBody>?,
    bookObjId: String,
    listId: Long
) {
    // Stays null when no response arrived, so observers can tell that apart from a false failure.
    removeTitleResponse.value = it?.isSuccessful
    if (it?.isSuccessful == true) {
        // Drop the removed title from the play queue when it belongs to the list now playing
        if (AudioPlayerHelper.getInstance(getApplication()).currentPlayListInfo?.audioBooksQueueMap?.containsKey(
                bookObjId
            ) == true
        ) {
            // If a different list is current, the queue is left unchanged even though it holds the
            // id.
            if (listId == AudioPlayerHelper.getInstance(getApplication()).currentPlayListInfo?.currentListId) {
                AudioPlayerHelper.getInstance(getApplication()).currentPlayListInfo?.audioBooksQueueMap?.remove(
                    bookObjId
                )
            }
        }
    }
}
