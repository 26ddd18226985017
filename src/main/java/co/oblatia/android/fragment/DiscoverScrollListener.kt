package co.oblatia.android.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks the Discover fragment for the next page of categories once the last row is fully shown.
 */
class DiscoverScrollListener(
    private val layoutManager: LinearLayoutManager,
    private val fragment: DiscoverFragment
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        if (!fragment.isLoadingMoreItems && fragment.hasNextSetOfData) {
            if (layoutManager.findLastCompletelyVisibleItemPosition() == totalItemCount - 1
                && visibleItemCount + firstVisibleItemPosition >= totalItemCount
                && firstVisibleItemPosition >= 0
            ) {
                // offsetLimit is where the next page starts; loadMoreCategories drops a repeat.
                fragment.loadMoreCategories(fragment.offsetLimit)
            }
        }
    }
}
