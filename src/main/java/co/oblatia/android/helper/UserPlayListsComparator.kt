/*
 * Orders PlayListInfoItem values ascending by updatedAt, using that field's natural ordering.
 */
package co.oblatia.android.helper

import co.oblatia.android.model.PlayListInfoItem

class UserPlayListsComparator<T> : Comparator<PlayListInfoItem> {
    override fun compare(o1: PlayListInfoItem, o2: PlayListInfoItem): Int {
        return compareValues(o1.updatedAt, o2.updatedAt)
    }
}
