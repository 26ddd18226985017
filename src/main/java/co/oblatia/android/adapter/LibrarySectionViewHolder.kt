/*
 * Shows one library section: a title with the category name and book count, and a horizontal
 * nested list driven by an adapter that the parent supplies. Tapping the view-all title reports
 * the bound category's name and this holder's adapter position.
 */
package co.oblatia.android.adapter

import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.model.CategoryItem
import co.oblatia.android.utils.ThemeHelper

import kotlinx.android.synthetic.main.category_layout.view.*

class LibrarySectionViewHolder(
    itemView: View,
    viewAllClickListener: LibViewAllClickListener,
    var onBookClickListener: OnBookClickListener
) : RecyclerView.ViewHolder(itemView) {

    private lateinit var itemData: CategoryItem

    // The listener is set once per holder but reads itemData at tap time, so it reports the
    // category bound last; bindData must run before any tap.
    init {
        itemView.viewAllTitleView.setOnClickListener {
            viewAllClickListener.onViewAllClicked(itemData.name, adapterPosition)
        }
    }

    fun bindData(adapter: LibraryItemsRecyclerAdapter, categoryItem: CategoryItem) {
        itemData = categoryItem
        itemView.categoryRecyclerView.visibility = View.VISIBLE
        // A category named Finished with totalBookSize 12 shows as Finished(12).
        itemView.categoryTitleView.text = "" + itemData.name + "(" + itemData.totalBookSize + ")"
        if (ThemeHelper.isDarkMode(itemView.context))
            itemView.categoryTitleView.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.colorWhite
                )
            )
        else
            itemView.categoryTitleView.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.bg_color_black
                )
            )

        itemView.categoryRecyclerView.layoutManager =
            LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        // The parent passes its shared item adapters here, so the same instance can be attached
        // again on later binds.
        itemView.categoryRecyclerView.adapter = adapter
    }

    interface LibViewAllClickListener {
        fun onViewAllClicked(name: String, position: Int)
    }
}
