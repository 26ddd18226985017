/*
 * Orders audio items by ascending displayOrder using compareValues, so it can serve as a sort
 * comparator.
 */
package co.oblatia.android.activity

import co.oblatia.android.model.AudioItem

internal class IntentsAudioComparator<T> : Comparator<AudioItem> {
    override fun compare(a: AudioItem, b: AudioItem): Int = compareValues(a.displayOrder, b.displayOrder)
}
