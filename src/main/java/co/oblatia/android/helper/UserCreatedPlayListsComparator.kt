/*
 * Orders PlayListInfoItem values ascending by updateAtTimeInMilliSec, so sorting puts the smallest
 * timestamp first.
 */
package co.oblatia.android.helper

import co.oblatia.android.model.PlayListInfoItem

class UserCreatedPlayListsComparator<T> : Comparator<PlayListInfoItem> {
    override fun compare(o1: PlayListInfoItem, o2: PlayListInfoItem): Int {
        return compareValues(o1.updateAtTimeInMilliSec, o2.updateAtTimeInMilliSec)
    }
}
