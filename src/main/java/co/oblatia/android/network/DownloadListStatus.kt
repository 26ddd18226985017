/*
 * Mutable holder pairing a playlist id with progress and string-keyed book statuses.
 */
package co.oblatia.android.network

data class DownloadListStatus(
    var playListId: Long =0L,
    var progress: Int? = 0,
    var downloadingBooksMap: HashMap<String, DownloadBookStatus> = HashMap()
)
