/*
 * Orders books by ascending searchRank, using compareValues, which sorts null ranks first.
 */
package co.oblatia.android.fragment

import co.oblatia.android.model.BooksItem

class SearchRankComparator : Comparator<BooksItem> {
    override fun compare(first: BooksItem, second: BooksItem): Int {
        return compareValues(first.searchRank, second.searchRank)
    }
}
