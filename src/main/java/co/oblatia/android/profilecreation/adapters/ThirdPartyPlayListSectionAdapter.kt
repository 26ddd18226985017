/*
 * Shows one section row per CategoryItem, each inflated from category_layout and held by a
 * PlayListsSectionViewHolder. On bind, the category's name is matched case-insensitively against
 * the PlayListFilterThirdParty values to choose the nested adapter for that row: the shared
 * created-list adapter, the shared saved-list adapter, or a new empty one. updateTotalDataSet
 * replaces the whole section list and onItemRemoved takes one section out; both notify the
 * RecyclerView so it rebinds its rows.
 */
package co.oblatia.android.profilecreation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.LibrarySectionViewHolder
import co.oblatia.android.adapter.OnListsClickListener
import co.oblatia.android.model.CategoryItem
import co.oblatia.android.utils.PlayListFilterThirdParty

class ThirdPartyPlayListSectionAdapter(
    var context: Context,
    private var categoryDataList: List<CategoryItem> = ArrayList(),
    var createdListAdapter: ThirdPartyPlayListRecyclerViewAdapter,
    var savedlistAdapter: ThirdPartyPlayListRecyclerViewAdapter,
    var viewAllClickListener: LibrarySectionViewHolder.LibViewAllClickListener,
    var listsClickListener: OnListsClickListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: ViewGroup =
            LayoutInflater.from(parent.context).inflate(R.layout.category_layout, parent, false)
                    as ViewGroup
        // The view-all listener is given to the holder when it is created, while
        // listsClickListener is used only by the empty fallback adapter.
        return PlayListsSectionViewHolder(view, viewAllClickListener)
    }

    override fun getItemCount(): Int {
        return if (this.categoryDataList.isNotEmpty()) {
            return this.categoryDataList.size
        } else
            0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val rowHolder = holder as PlayListsSectionViewHolder

        // If the position is past the end of the list, the holder is left unbound.
        if (categoryDataList.isNotEmpty() && categoryDataList.size > position) {

            val categoryData: CategoryItem = categoryDataList[position]

            // The value -1 means no constant matched, so the else branch is taken; the loop never
            // stops early, so if several constants match, the ordinal of the last one is kept.
            var playListFilter = -1

            PlayListFilterThirdParty.values().forEach { platformField ->
                if (platformField.value.equals(other = categoryData.name, ignoreCase = true)) {
                    playListFilter = platformField.ordinal
                }
            }
            val rowAdapter =
                when {
                    playListFilter == PlayListFilterThirdParty.CREATED_LIST.ordinal
                    -> createdListAdapter

                    playListFilter == PlayListFilterThirdParty.SAVED_LIST.ordinal
                    -> savedlistAdapter


                    else -> {
                        // A category with an unknown name gets a fresh adapter with no items, so
                        // its row shows an empty nested list.
                        ThirdPartyPlayListRecyclerViewAdapter(
                            playListItems = emptyList(),
                            parentPosition = PlayListFilterThirdParty.CREATED_LIST.ordinal,
                            onListClickListener = listsClickListener
                        )
                    }
                }
            rowHolder.bindData(rowAdapter, categoryData)
        }
    }

    fun updateTotalDataSet(result: ArrayList<CategoryItem>) {
        this.categoryDataList = result
        notifyDataSetChanged()
    }

    fun onItemRemoved(categoryItem: CategoryItem, position: Int) {
        // The minus operator builds a new list without the first element equal to categoryItem;
        // the given position is expected to be that element's index.
        categoryDataList = categoryDataList - categoryItem
        notifyItemRemoved(position)
        // The rows after the removed one are rebound so that each holder sees its new position.
        notifyItemRangeChanged(position, categoryDataList.size)
    }
}
