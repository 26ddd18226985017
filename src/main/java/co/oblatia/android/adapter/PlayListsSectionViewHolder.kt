/*
 * Binds one library section row: a title, a horizontal list driven by a given
 * PlayListsRecyclerAdapter, and a view-all link whose click reports the section name and the row
 * position.
 */
package co.oblatia.android.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.model.CategoryItem

class PlayListsSectionViewHolder(
    itemView: View, viewAllClickListener: LibrarySectionViewHolder.LibViewAllClickListener
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Set by bindData and read by the view-all click, so a click before the first bind would fail
     * on the uninitialized property.
     */
    private lateinit var itemData: CategoryItem

    init {
        itemView.findViewById<AppCompatTextView>(R.id.viewAllTitleView).apply {
            setOnClickListener {
                // adapterPosition is read at click time, so it reflects the row's current place.
                viewAllClickListener.onViewAllClicked(
                    itemData.name, adapterPosition
                )
            }
        }
    }

    fun bindData(adapter: PlayListsRecyclerAdapter, categoryItem: CategoryItem) {
        itemData = categoryItem
        itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).apply {
            isVisible = true
        }
        itemView.findViewById<AppCompatTextView>(R.id.categoryTitleView).apply {
            text = itemData.name
        }
        itemView.findViewById<RecyclerView>(R.id.categoryRecyclerView).apply {
            layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            this.adapter = adapter
        }
        // View all appears only when there are more than two rows. For example, my lists with two
        // playlists has three rows counting the create tile, so the link shows.
        itemView.findViewById<AppCompatTextView>(R.id.viewAllTitleView).apply {
            isVisible = adapter.itemCount > 2

        }

    }
}
