/*
 * Sorts ListTitleInfo items by updateAtInMilliSec, most recent first, because compare passes the
 * second item to compareValues first.
 */
package co.oblatia.android.activity

import co.oblatia.android.model.ListTitleInfo

import java.util.Comparator

class DescendingUpdateAtComparator : Comparator<ListTitleInfo> {

    override fun compare(t: ListTitleInfo, t1: ListTitleInfo): Int {
        val item1 = t.updateAtInMilliSec
        val item2 = t1.updateAtInMilliSec
        return compareValues(item2, item1)
    }

}
