/*
 * Orders audio items ascending by their display order, for any sort that takes a Comparator.
 */
package co.oblatia.android.fragment

import co.oblatia.android.model.AudioItem
import java.util.Comparator

/**
 * [AudioItem] Sorting by display order
 */
class AudioItemDisplayOrderComparator : Comparator<AudioItem> {
  override fun compare(item: AudioItem, otherItem: AudioItem): Int {
    return compareValues(item.displayOrder, otherItem.displayOrder)
  }
}
