/*
 * Shows a row of profile tab titles and highlights the selected one by text colour. Rows use
 * SearchTabsRecyclerAdapter's TabItemViewHolder and the profile_tab_item_view layout. A tapped row
 * reports its position to the OnTabClickListener, but the highlight does not change on its own.
 * The caller must pass the new index to updateSelectedTabItem, which rebinds every row so the old
 * tab loses its colour and the new one gains it.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R

class ProfileTabRecyclerAdapter(
    private var tabTitles: ArrayList<String>,
    var onTabClickListener: OnTabClickListener
) : RecyclerView.Adapter<SearchTabsRecyclerAdapter.TabItemViewHolder>() {

    /**
     * Index of the highlighted tab. It starts at 0, so the first tab is highlighted until the
     * caller chooses another.
     */
    var selectedTabPos: Int = 0

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SearchTabsRecyclerAdapter.TabItemViewHolder {

        val tabItemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.profile_tab_item_view, parent, false)

        val viewHolder = SearchTabsRecyclerAdapter.TabItemViewHolder(tabItemView)

        // Reads adapterPosition when the tap happens, not when the view is created, so the
        // reported index follows the row's current place in the list.
        tabItemView.setOnClickListener {
            onTabClickListener.onTabClick(viewHolder.adapterPosition)

        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        return tabTitles.size
    }

    override fun onBindViewHolder(
        holder: SearchTabsRecyclerAdapter.TabItemViewHolder,
        position: Int
    ) {
        holder.itemView.findViewById<AppCompatTextView>(R.id.tabHeader).text = tabTitles[position]

        // Both branches set a colour because holders are recycled. Without the else, a view reused
        // from the highlighted row would keep the highlight at its new position.
        if (position == selectedTabPos) {

            holder.itemView.findViewById<AppCompatTextView>(R.id.tabHeader).setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    R.color.search_tab_header_text_color
                )
            )
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tabHeader).setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    R.color.search_tabs_disabled_text_color
                )
            )

        }


    }

    /**
     * Replaces the titles and redraws all rows. selectedTabPos is left as it is.
     */
    fun updateData(titles: ArrayList<String>) {
        tabTitles = titles
        notifyDataSetChanged()

    }

    /**
     * A full rebind is needed because both the old and the new selected rows must change colour.
     */
    fun updateSelectedTabItem(selectedTabPos: Int) {
        this.selectedTabPos = selectedTabPos
        notifyDataSetChanged()
    }

    interface OnTabClickListener {
        fun onTabClick(position: Int)
    }

    class TabItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
