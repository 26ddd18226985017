/*
 * On each scroll, reads positions from the layout manager. When the activity reports more data and
 * the end is near, it calls loadTitles with the activity's offsetLimit.
 */
package co.oblatia.android.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PlayListScrollListener(private var layoutManager: LinearLayoutManager, private val playListActivity: PlayListOverviewActivity) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
        // Example with 20 items: when item 18 is fully visible, 18 >= 20 - 2, so the end counts as
        // near.
        val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
        // load next titles code
        if (playListActivity.hasNextSetOfData && lastVisibleItem >= totalItemCount - 2) {
            if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                // findFirstVisibleItemPosition returns -1 when no item is laid out, so nothing is
                // loaded then.
                if (pastVisibleItems >= 0) {
                    playListActivity.loadTitles(playListActivity.offsetLimit)
                }/*for reload at the end of list*/
            }
        }
    }
}
