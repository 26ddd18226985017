/*
 * States of a playlist download: requesting, success with any response, or failure with an
 * optional message.
 */
package co.oblatia.android.network

import co.oblatia.android.model.PlayListInfoItem

sealed class DownloadList {

    /**
     * bookObjIds is a HashSet, so a repeated book id is kept once.
     */
    data class Requesting(var playListId: Long = 0, var playListInfoItem: PlayListInfoItem, var bookObjIds: MutableSet<String> = HashSet()) : DownloadList()
    data class Success<out T>(val response: T) : DownloadList()
    data class Failure(val errorMessage: String?) : DownloadList()
}
