/*
 * Sorts ListTitleInfo items by bookProgress, highest first, because compare passes the second item
 * to compareValues first.
 */
package co.oblatia.android.activity

import co.oblatia.android.model.ListTitleInfo

import java.util.Comparator

class DescendingBookProgressComparator : Comparator<ListTitleInfo> {

    override fun compare(t1: ListTitleInfo, t2: ListTitleInfo): Int {
        val item1 = t1.bookProgress
        val item2 = t2.bookProgress
        return compareValues(item2, item1)
    }

}
