/*
 * Pairs a tab ID with its books. setItemViewType stamps one type on each book, leaving viewType
 * unchanged when the list is empty.
 */
package co.oblatia.android.helper

import co.oblatia.android.model.BooksItem

data class SearchDataHelper(
    var tabId: Int = 0,
    var tabDataList: ArrayList<BooksItem> = ArrayList()
) {

    var viewType = 0

    fun setItemViewType(type: Int): SearchDataHelper {
        tabDataList.forEach { it.itemViewType = type;viewType = type }
        return this
    }
}
