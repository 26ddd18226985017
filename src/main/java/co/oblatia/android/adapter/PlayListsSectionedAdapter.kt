/*
 * Shows one row per CategoryItem, each inflated from category_layout and bound through
 * PlayListsSectionViewHolder to a nested list adapter. The nested adapter is chosen by matching
 * the category's name, ignoring case, against the PlayListFilter values, and five of those values
 * map to the five adapters passed in by the caller. Callers either replace the whole category list
 * or remove one item, and each path sends its own change notification.
 */
package co.oblatia.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.LibrarySectionViewHolder.LibViewAllClickListener
import co.oblatia.android.model.CategoryItem
import co.oblatia.android.utils.PlayListFilter
import java.util.ArrayList

class PlayListsSectionedAdapter (
    var context: Context,
    private var categoryDataList: List<CategoryItem> = mutableListOf(),
    var myPlayListAdapter: PlayListsRecyclerAdapter,
    var continuedListAdapter: PlayListsRecyclerAdapter,
    var getStartedListAdapter: PlayListsRecyclerAdapter,
    var downloadedListAdapter: PlayListsRecyclerAdapter,
    var finishedListAdapter: PlayListsRecyclerAdapter,
    var viewAllClickListener: LibViewAllClickListener,
    var listsClickListener: OnListsClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.category_layout, parent, false)
        return PlayListsSectionViewHolder(view as ViewGroup, viewAllClickListener)
    }

    override fun getItemCount(): Int {
        return if (categoryDataList.isNotEmpty()) categoryDataList.size else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val categoryViewHolder = holder as PlayListsSectionViewHolder

        // Skips binding when the position is past the current list, for example after a removal
        // that has not yet been laid out.
        if (categoryDataList.isNotEmpty() && categoryDataList.size > position) {
            val data = categoryDataList[position]
            // Stays -1 when no filter value matches the name; if several match, the last one in
            // enum order wins.
            var selectedPosition = -1
            PlayListFilter.values().forEach {
                if (it.value.equals(data.name, true)) {
                    selectedPosition = it.ordinal
                }
            }
            var adapter = when {
                selectedPosition == PlayListFilter.MY_LISTS.ordinal -> myPlayListAdapter
                selectedPosition == PlayListFilter.CONTINUE.ordinal -> continuedListAdapter
                selectedPosition == PlayListFilter.GET_STARTED.ordinal -> getStartedListAdapter
                selectedPosition == PlayListFilter.DOWNLOADED.ordinal -> downloadedListAdapter
                selectedPosition == PlayListFilter.FINISHED.ordinal -> finishedListAdapter
                else -> {
                    // An unmatched name gets a new empty adapter, so the row shows nothing instead
                    // of reusing another section's list.
                    PlayListsRecyclerAdapter(
                        listOf(), PlayListFilter.MY_LISTS.ordinal, listsClickListener
                    )
                }
            }
            categoryViewHolder.bindData(adapter,data)

        }
    }

    fun updateTotalDataSet(result: ArrayList<CategoryItem>) {
        // Keeps the caller's list reference, not a copy, and redraws every row.
        categoryDataList = result
        notifyDataSetChanged()
    }

    fun onItemRemoved(categoryItem: CategoryItem, position: Int) {
        // Subtracting builds a new list without the first equal item. With 5 items and position 2,
        // the adapter removes row 2 and rebinds from row 2 with a count of 4, the new size.
        categoryDataList = categoryDataList - categoryItem
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, categoryDataList.size)
    }
}
