/*
 * Orders text items by ascending displayOrder, for use as a sort comparator.
 */
package co.oblatia.android.activity

import co.oblatia.android.model.TextItem

internal class ContentSelectedTextComparator<T> : Comparator<TextItem> {
    override fun compare(a: TextItem, b: TextItem): Int = compareValues(a.displayOrder, b.displayOrder)
}
