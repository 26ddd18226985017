/*
 * Shows the item list of one search tab at a time, taken from a list of per-tab SearchDataHelper
 * entries. currentTabId picks which entry's tabDataList is shown. Each item's itemViewType is
 * matched against SearchTabs ordinals to choose a view type. Instareads items use
 * SearchItemViewHolder, and every other type uses AuthorCategoryItemViewHolder. updateDataSet sets
 * the tab index and the data together before redrawing, so counts and bindings read the same tab.
 */
package co.oblatia.android.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.helper.SearchDataHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.utils.SearchTabs
import co.oblatia.android.viewholder.AuthorCategoryItemViewHolder
import co.oblatia.android.viewholder.SearchItemViewHolder

class SearchItemsRecyclerAdapter(var searchTabData: ArrayList<SearchDataHelper>, var onBookClickListener: OnBookClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Index into searchTabData of the tab being shown. It must be less than searchTabData.size
     * whenever the list is not empty.
     */
    private var currentTabId: Int = 0
    private var shouldShowLoading = false


    override fun getItemViewType(position: Int): Int {

        // Every item in tabDataList must be a BooksItem, or the cast below throws a
        // ClassCastException.
        val item = searchTabData[currentTabId].tabDataList[position]

        val currentTab: Int = (item as BooksItem).itemViewType


        // For example, an item whose itemViewType equals SearchTabs.AUTHORS.ordinal maps to 1.
        // Values that match no branch fall back to ITEM_VIEW_TYPE_INSTAREADS.
        if (currentTab == SearchTabs.INSTAREADS.ordinal) {
            return ITEM_VIEW_TYPE_INSTAREADS
        } else if (currentTab == SearchTabs.AUTHORS.ordinal) {
            return ITEM_VIEW_TYPE_AUTHORS
        } else if (currentTab == SearchTabs.CATEGORIES.ordinal) {
            return ITEM_VIEW_TYPE_CATEGORIES
        } else if(currentTab == SearchTabs.PROFILE.ordinal){
            return ITEM_VIEW_TYPE_PROFILE
        }

        return ITEM_VIEW_TYPE_INSTAREADS
    }


    /**
     * Authors, categories and profile all share AuthorCategoryItemViewHolder, so only instareads
     * gets a different layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_VIEW_TYPE_INSTAREADS) {
            return SearchItemViewHolder(parent, onBookClickListener)
        }else {
            return AuthorCategoryItemViewHolder(parent, onBookClickListener)
        }

    }

    override fun getItemCount(): Int {

        var listCount = 0

        // An empty outer list, a negative tab index or an empty tab list all give 0.
        if (searchTabData.size > 0 && currentTabId >= 0 && searchTabData[currentTabId].tabDataList.isNotEmpty())
            listCount = searchTabData[currentTabId].tabDataList.size


        return listCount

    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The view type is recomputed the same way as at creation, so each cast matches the holder
        // class onCreateViewHolder built for that type.
        val currentViewType: Int = getItemViewType(position)

        if (currentViewType == ITEM_VIEW_TYPE_INSTAREADS) {
            (holder as SearchItemViewHolder).bindTabsData(searchTabData[currentTabId].tabDataList[position] as BooksItem)
        } else if (currentViewType == ITEM_VIEW_TYPE_AUTHORS || currentViewType == ITEM_VIEW_TYPE_CATEGORIES || currentViewType == ITEM_VIEW_TYPE_PROFILE) {
            (holder as AuthorCategoryItemViewHolder).bindData(
                searchTabData[currentTabId].tabDataList[position] as BooksItem
            )
        }

    }

    /**
     * Stores the flag and redraws only the first row.
     */
    fun showLoading(shouldShowLoading: Boolean) {
        this.shouldShowLoading = shouldShowLoading
        this.notifyItemChanged(0)
    }

    /**
     * The tab index is set before notifyDataSetChanged, so the rebind counts and binds the new
     * tab's items.
     */
    fun updateDataSet(itemsList: ArrayList<SearchDataHelper>, currentTabId: Int) {
        this.currentTabId = currentTabId
        searchTabData = itemsList
        notifyDataSetChanged()

    }

    /**
     * View type ids returned by getItemViewType and compared in onCreateViewHolder and
     * onBindViewHolder.
     */
    companion object {


        val ITEM_VIEW_TYPE_INSTAREADS = 0
        val ITEM_VIEW_TYPE_AUTHORS = 1
        val ITEM_VIEW_TYPE_CATEGORIES = 2
        val ITEM_VIEW_TYPE_PROFILE = 3
    }

}
