/*
 * Callbacks for picking a list, an empty result, or creating one.
 */
package co.oblatia.android.adapter

import co.oblatia.android.model.PlayListInfoItem

interface OnListsClickListener {
    fun onListSelected(item: PlayListInfoItem)
    fun showNoResultsMsg()
    fun createListSelected()
}
