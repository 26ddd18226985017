/*
 * Renders one category row: a title, a horizontal list of the category's items, a "view all" link
 * and a divider. Tapping the title collapses or expands the list. The collapsed flag lives on the
 * bound CategoryItem rather than in the holder: each bind method reads it to restore visibility,
 * and the title click writes it back. Clicks are wired once in init and act on whichever item was
 * bound last, so one of the two bind methods must run before any click.
 */
package co.oblatia.android.viewholder

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.CategoryItemsRecyclerAdapter
import co.oblatia.android.adapter.PopularCategoryItemsRecyclerAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.model.CategoryItem
import co.oblatia.android.utils.ThemeHelper

/**
 * The listener is captured by the click lambdas built in init, so one listener serves every item
 * this holder is later bound to.
 */
class CategoryViewHolder(itemView: View, viewAllClickListener: ViewAllClickListener) : RecyclerView.ViewHolder(itemView) {
    /**
     * Set by both bind methods; because it is lateinit, a click before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var itemData: CategoryItem

    /**
     * Callbacks for row actions; this holder calls only onViewClicked, while
     * PlayListCategoryViewHolder also calls onCreateListClicked.
     */
    interface ViewAllClickListener {
        fun onViewClicked(categoryUrl: String, categoryName: String, position: Int)
        fun onCreateListClicked(categoryName: String)
    }

    init {
        itemView.findViewById<AppCompatTextView>(R.id.categoryTitleView).setOnClickListener {
            // When the list is hidden, the item flag decides the outcome: if isCollapsed is true
            // the list expands, and if it is false the list stays hidden and the flag is set. For
            // example, starting expanded, a first tap takes the outer else branch and collapses; a
            // second tap finds GONE with isCollapsed true and expands.
            if (itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).visibility == View.GONE) {
                if (itemData.isCollapsed) {
                    itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.viewAllTitleView).visibility = View.VISIBLE
                    itemView.findViewById<View>(R.id.categoryDivider).visibility = View.GONE
                    itemData.isCollapsed = false
                } else {
                    itemData.isCollapsed = true
                    itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).visibility = View.GONE
                    itemView.findViewById<AppCompatTextView>(R.id.viewAllTitleView).visibility = View.GONE
                    itemView.findViewById<View>(R.id.categoryDivider).visibility = View.VISIBLE
                }
            } else {
                // A visible list always collapses, and the divider shows in its place.
                itemData.isCollapsed = true
                itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).visibility = View.GONE
                itemView.findViewById<AppCompatTextView>(R.id.viewAllTitleView).visibility = View.GONE
                itemView.findViewById<View>(R.id.categoryDivider).visibility = View.VISIBLE
            }
            // Logged on every tap, whether the row ended up collapsed or expanded.
            AnalyticsUtils.logCategoryCollapsedEvent(itemView.context, itemData.name)
        }
        itemView.findViewById<AppCompatTextView>(R.id.viewAllTitleView).setOnClickListener {
            // The link's accessibility label becomes the category name only once it is tapped.
            itemView.findViewById<AppCompatTextView>(R.id.viewAllTitleView).contentDescription = itemData.name
            // A null categoryUrl is passed as an empty string; adapterPosition can be
            // RecyclerView.NO_POSITION (-1) if the holder is not currently bound to a position.
            viewAllClickListener.onViewClicked(itemData.categoryUrl ?: "", itemData.name, adapterPosition)
        }
    }

    /**
     * Binds a row whose inner list uses CategoryItemsRecyclerAdapter. It sets the title's text,
     * theme color and accessibility label, attaches the adapter, then shows or hides the list from
     * the stored flag.
     */
    fun bindData(adapter: CategoryItemsRecyclerAdapter, categoryItem: CategoryItem) {
        itemData = categoryItem
        itemView.findViewById<LinearLayout>(R.id.categoryItemLayout).visibility=View.VISIBLE
        if (ThemeHelper.isDarkMode(itemView.context)){
            itemView.findViewById<AppCompatTextView>(R.id.categoryTitleView).setTextColor(ContextCompat.getColor(itemView.context, R.color.colorWhite))
        }else{
            itemView.findViewById<AppCompatTextView>(R.id.categoryTitleView).setTextColor(ContextCompat.getColor(itemView.context, R.color.bg_color_black))
        }
        itemView.findViewById<AppCompatTextView>(R.id.categoryTitleView).text = itemData.name
        itemView.findViewById<AppCompatTextView>(R.id.categoryTitleView).contentDescription = itemData.name
        // A new layout manager is made on each bind, so the inner list starts at its first item
        // instead of keeping the previous item's scroll offset.
        itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).layoutManager =
            LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).adapter = adapter
        // Visibility must be set from the flag here, because a recycled view may still show the
        // previous item's collapsed or expanded state.
        if (itemData.isCollapsed) {
            itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).visibility = View.GONE
            itemView.findViewById<AppCompatTextView>(R.id.viewAllTitleView).visibility = View.GONE
            itemView.findViewById<View>(R.id.categoryDivider).visibility = View.VISIBLE
        } else {
            itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).visibility = View.VISIBLE
            itemView.findViewById<AppCompatTextView>(R.id.viewAllTitleView).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.categoryDivider).visibility = View.GONE
        }
    }
    /**
     * Works like bindData but for PopularCategoryItemsRecyclerAdapter, and leaves the title's
     * contentDescription as it was.
     */
    fun bindCategoryData(adapter: PopularCategoryItemsRecyclerAdapter, categoryItem: CategoryItem) {
        itemData = categoryItem
        (itemView.findViewById<View>(R.id.categoryItemLayout) as LinearLayout).visibility = View.VISIBLE
        itemView.findViewById<AppCompatTextView>(R.id.categoryTitleView).text = itemData.name
        if (ThemeHelper.isDarkMode(itemView.context)){
            itemView.findViewById<AppCompatTextView>(R.id.categoryTitleView).setTextColor(ContextCompat.getColor(itemView.context, R.color.colorWhite))
        }else{
            itemView.findViewById<AppCompatTextView>(R.id.categoryTitleView).setTextColor(ContextCompat.getColor(itemView.context, R.color.bg_color_black))
        }
        itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).layoutManager =
            LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).adapter = adapter
        if (itemData.isCollapsed) {
            itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).visibility = View.GONE
            itemView.findViewById<AppCompatTextView>(R.id.viewAllTitleView).visibility = View.GONE
            itemView.findViewById<View>(R.id.categoryDivider).visibility = View.VISIBLE
        } else {
            itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).visibility = View.VISIBLE
            itemView.findViewById<AppCompatTextView>(R.id.viewAllTitleView).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.categoryDivider).visibility = View.GONE
        }
    }
}
