/*
 * Shows the search tab titles in a RecyclerView and colours the selected tab differently from the
 * others. Taps report the row's position to OnTabClickListener. The highlight moves only when the
 * caller passes the new index to updateSelectedTabItem, which rebinds every row. Its nested
 * TabItemViewHolder is also used by ProfileTabRecyclerAdapter.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R

class SearchTabsRecyclerAdapter(
    private var tabTitles: ArrayList<String>,
    var onTabClickListener: OnTabClickListener
) : RecyclerView.Adapter<SearchTabsRecyclerAdapter.TabItemViewHolder>() {

    /**
     * Index of the highlighted tab. It defaults to the first tab.
     */
    var selectedTabPos: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabItemViewHolder {

        val tabItemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.tab_item_view, parent, false)

        val viewHolder = TabItemViewHolder(tabItemView)

        // The position is read at tap time, so it reflects the row's current place after changes
        // to the list.
        tabItemView.setOnClickListener {
            onTabClickListener.onTabClick(viewHolder.adapterPosition)

        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        return tabTitles.size
    }

    override fun onBindViewHolder(holder: TabItemViewHolder, position: Int) {
        holder.itemView.findViewById<AppCompatTextView>(R.id.tabHeader).text = tabTitles[position]

        // Both branches set a colour so that recycled views never carry over the highlight from
        // another position.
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
     * Replaces the titles and redraws them. The current selection index is not changed.
     */
    fun updateData(titles: ArrayList<String>) {
        tabTitles = titles
        notifyDataSetChanged()

    }

    /**
     * A full rebind is needed so the previously selected row returns to the disabled colour.
     */
    fun updateSelectedTabItem(selectedTabPos: Int) {

        this.selectedTabPos = selectedTabPos
        notifyDataSetChanged()
    }

    interface OnTabClickListener {
        fun onTabClick(position: Int)
    }

    /**
     * Plain holder. Binding looks up views through itemView directly.
     */
    class TabItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
