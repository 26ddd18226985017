/*
 * Sorts TextItems by ascending displayOrder using compareValues, which puts nulls first if the
 * value is nullable.
 */
package co.oblatia.android.activity

import co.oblatia.android.model.TextItem
import java.util.Comparator

class TextItemDisplayOrderComparator<T> : Comparator<TextItem> {
    override fun compare(a: TextItem, b: TextItem): Int {
        return compareValues(a.displayOrder, b.displayOrder)
    }
}
