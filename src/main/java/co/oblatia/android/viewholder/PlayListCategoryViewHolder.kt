/*
 * Renders the playlist category row: a title, a horizontal list of playlists, a "view all" link, a
 * create-list button and a divider. Tapping the title collapses or expands the row. As in
 * CategoryViewHolder, the collapsed state is a flag on the bound CategoryItem; bindCategoryData
 * restores the views from it and the title click flips it. The list, link and button are shown or
 * hidden together, with the divider taking their place when collapsed.
 */
package co.oblatia.android.viewholder

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.PlayListsDiscoverAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.model.CategoryItem
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.ThemeHelper

/**
 * Reuses CategoryViewHolder.ViewAllClickListener and calls both of its methods.
 */
class PlayListCategoryViewHolder(
    itemView: View, viewAllClickListener: CategoryViewHolder.ViewAllClickListener
) : RecyclerView.ViewHolder(itemView) {
    /**
     * Because this is lateinit, bindCategoryData must run before any click handler fires.
     */
    private lateinit var itemData: CategoryItem

    init {
        itemView.findViewById<AppCompatTextView>(R.id.listCategoryTitleView)
            .setOnClickListener {
                // Uses the same toggle rule as CategoryViewHolder: when the list is GONE the item
                // flag decides, expanding only if isCollapsed is true, and a visible list always
                // collapses.
                if (itemView.findViewById<RecyclerView>(R.id.listFeatureRecyclerView).visibility == View.GONE) {
                    if (itemData.isCollapsed) {
                        itemView.findViewById<RecyclerView>(R.id.listFeatureRecyclerView).visibility = View.VISIBLE
                        itemView.findViewById<AppCompatTextView>(R.id.viewAllListView).visibility = View.VISIBLE
                        itemView.findViewById<View>(R.id.categoryDivider).visibility = View.GONE
                        // The create-list button appears only while the row is expanded.
                        itemView.findViewById<AppCompatButton>(R.id.createListDiscoverBtn).visibility = View.VISIBLE
                        itemData.isCollapsed = false
                    } else {
                        itemData.isCollapsed = true
                        itemView.findViewById<RecyclerView>(R.id.listFeatureRecyclerView).visibility = View.GONE
                        itemView.findViewById<AppCompatTextView>(R.id.viewAllListView).visibility = View.GONE
                        itemView.findViewById<View>(R.id.categoryDivider).visibility = View.VISIBLE
                        itemView.findViewById<AppCompatButton>(R.id.createListDiscoverBtn).visibility = View.GONE
                    }
                } else {
                    itemData.isCollapsed = true
                    itemView.findViewById<RecyclerView>(R.id.listFeatureRecyclerView).visibility = View.GONE
                    itemView.findViewById<AppCompatTextView>(R.id.viewAllListView).visibility = View.GONE
                    itemView.findViewById<View>(R.id.categoryDivider).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatButton>(R.id.createListDiscoverBtn).visibility = View.GONE
                }
                // Logged with the fixed label "List" rather than the item's name, on every tap in
                // either direction.
                AnalyticsUtils.logCategoryCollapsedEvent(itemView.context, "List")
            }
        itemView.findViewById<AppCompatButton>(R.id.createListDiscoverBtn).setOnClickListener {
            // Vibrates through HapticFeedbackUtil before passing the category name to the
            // listener.
            HapticFeedbackUtil.vibrate(itemView.context, 141)
        viewAllClickListener.onCreateListClicked(itemData.name)
        }
        itemView.findViewById<AppCompatTextView>(R.id.viewAllListView).setOnClickListener {
            // As in CategoryViewHolder, the label is set on tap. A null categoryUrl becomes an
            // empty string, and adapterPosition may be NO_POSITION (-1).
            itemView.findViewById<AppCompatTextView>(R.id.viewAllListView).contentDescription = itemData.name
            viewAllClickListener.onViewClicked(itemData.categoryUrl ?: "", itemData.name, adapterPosition)
        }
    }

    /**
     * Sets the title's text and theme color, attaches a fresh horizontal LinearLayoutManager and
     * the adapter, then applies visibility from the item's flag. The title's contentDescription is
     * not set here.
     */
    fun bindCategoryData(adapter: PlayListsDiscoverAdapter, categoryItem: CategoryItem) {
        itemData = categoryItem
        (itemView.findViewById<View>(R.id.categoryItemLayout) as LinearLayout).visibility = View.VISIBLE
        itemView.findViewById<AppCompatTextView>(R.id.listCategoryTitleView).text = itemData.name
        if (ThemeHelper.isDarkMode(itemView.context)){
            itemView.findViewById<AppCompatTextView>(R.id.listCategoryTitleView).setTextColor(ContextCompat.getColor(itemView.context, R.color.colorWhite))
        }else{
            itemView.findViewById<AppCompatTextView>(R.id.listCategoryTitleView).setTextColor(ContextCompat.getColor(itemView.context, R.color.bg_color_black))
        }
        itemView.findViewById<RecyclerView>(R.id.listFeatureRecyclerView).layoutManager =
            LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        itemView.findViewById<RecyclerView>(R.id.listFeatureRecyclerView).adapter = adapter
        // All four views are set from the flag so a recycled row never keeps another item's state;
        // the button follows the list's visibility.
        if (itemData.isCollapsed) {
            itemView.findViewById<RecyclerView>(R.id.listFeatureRecyclerView).visibility = View.GONE
            itemView.findViewById<AppCompatTextView>(R.id.viewAllListView).visibility = View.GONE
            itemView.findViewById<View>(R.id.categoryDivider).visibility = View.VISIBLE
            itemView.findViewById<AppCompatButton>(R.id.createListDiscoverBtn).visibility = View.GONE
        } else {
            itemView.findViewById<RecyclerView>(R.id.listFeatureRecyclerView).visibility = View.VISIBLE
            itemView.findViewById<AppCompatTextView>(R.id.viewAllListView).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.categoryDivider).visibility = View.GONE
            itemView.findViewById<AppCompatButton>(R.id.createListDiscoverBtn).visibility = View.VISIBLE
        }
    }
}
