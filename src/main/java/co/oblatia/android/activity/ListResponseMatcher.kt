/*
 * Matches a playlist item when its listId equals the activity's current playlist listId. The
 * current item is read on every call.
 */
package co.oblatia.android.activity

import co.oblatia.android.model.PlayListInfoItem

internal class ListResponseMatcher(private val playListActivity: PlayListOverviewActivity) : (PlayListInfoItem) -> Boolean {
    override fun invoke(it: PlayListInfoItem): Boolean {
        return it.listId == playListActivity.currentPlayListInfoItem.listId
    }
}
