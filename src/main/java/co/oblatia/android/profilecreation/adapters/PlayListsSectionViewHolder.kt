/*
 * Shows one category row: its title, a horizontal list driven by whatever adapter the caller
 * passes in, and a "view all" label whose taps go to the given listener with the category name and
 * row position. The tap handler is set once in init but reads itemData at tap time, so bindData
 * must run before any tap, or the lateinit read throws.
 */
package co.oblatia.android.profilecreation.adapters

import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.adapter.LibrarySectionViewHolder
import co.oblatia.android.model.CategoryItem

class PlayListsSectionViewHolder(itemView: View, viewAllClickListener: LibrarySectionViewHolder.LibViewAllClickListener) :
    RecyclerView.ViewHolder(itemView) {

    /**
     * Replaced on every bind, so after recycling a tap reports the category now shown, not the
     * first one bound.
     */
    private lateinit var itemData: CategoryItem

    init {
        itemView.findViewById<AppCompatTextView>(R.id.viewAllTitleView).setOnClickListener {
            viewAllClickListener.onViewAllClicked(itemData.name, adapterPosition)
        }
    }

    fun bindData(adapter: ThirdPartyPlayListRecyclerViewAdapter, categoryItem: CategoryItem) {
        this.itemData = categoryItem
        itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).visibility = View.VISIBLE
        val title = itemView.findViewById<AppCompatTextView>(R.id.categoryTitleView)
        title.text = this.itemData.name

        // A new horizontal layout manager is made on every bind, and the passed adapter then
        // replaces any earlier one.
        itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).layoutManager =
            LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).adapter = adapter
        itemView.findViewById<AppCompatTextView>(R.id.viewAllTitleView).visibility = View.VISIBLE
    }
}
