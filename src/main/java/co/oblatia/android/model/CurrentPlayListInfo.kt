/*
 * Mutable play list state with no JSON mapping; both LinkedHashMaps keep keys in insertion order.
 */
package co.oblatia.android.model

data class CurrentPlayListInfo(
    var currentListId: Long = 0,
    var playListInfoItem: PlayListInfoItem? = null,
    var makingReqForBookItems: LinkedHashMap<String, Boolean> = LinkedHashMap(),
    var offsetLimitForPlayListReq: Int = 0,
    var audioBooksQueueMap: LinkedHashMap<String,BooksItem?> = LinkedHashMap()
)
