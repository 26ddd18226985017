/*
 * Binds an array of LibraryTabs to tab_item_view rows. The row at selectedTabPos gets the selected
 * text color and every other row gets the disabled color. A click only reports the position and
 * the tab's value to the OnTabClickListener; the highlight moves only when the caller then calls
 * updateSelectedTabItem. Under variant 0 of the lists experiment, the LISTS entries are dropped
 * once at construction, so every position refers to the filtered array, while updateData later
 * swaps in an array without that filtering.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.LibraryTabs

class LibraryTabsRecyclerAdapter(
    private var tabTitles: Array<LibraryTabs>,
    var onTabClickListener: OnTabClickListener
) :
    RecyclerView.Adapter<LibraryTabsRecyclerAdapter.TabItemViewHolder>() {

    /**
     * Index into tabTitles of the highlighted tab. Nothing checks it against the array size, so a
     * value past the end leaves every tab in the disabled color.
     */
    var selectedTabPos = 0;

    init {
        // Variant 0 of the lists experiment filters out the Lists tab
        if(ExperimentUtils.experimentVariantForLists == 0) {
            // The tabs are copied into a mutable list and removed through the iterator, so every
            // LISTS entry goes without a ConcurrentModificationException. For example, [A, LISTS,
            // B] becomes [A, B], and B moves to position 1.
            val filled = tabTitles.toMutableList()
            val itr = filled.iterator()
            while(itr.hasNext()) {
                val value = itr.next()
                if(value == LibraryTabs.LISTS) {
                    itr.remove()
                }
            }
            tabTitles = filled.toTypedArray()
        }
    }

    interface OnTabClickListener {
        fun onTabClick(position: Int, title: String)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): TabItemViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.tab_item_view, parent, false)
        val holder = TabItemViewHolder(view)

        view.setOnClickListener {
            // adapterPosition is -1 (NO_POSITION) while the item is being removed or rebound, and
            // indexing tabTitles with it would throw.
            if (holder.adapterPosition >= 0) {
                onTabClickListener.onTabClick(
                    holder.adapterPosition,
                    tabTitles[holder.adapterPosition].value
                )
            }

        }

        return holder
    }

    override fun getItemCount(): Int {
        return tabTitles.size
    }

    override fun onBindViewHolder(holder: TabItemViewHolder, position: Int) {
        holder.itemView.findViewById<AppCompatTextView>(R.id.tabHeader).text =
            tabTitles[position].value

        if(position == selectedTabPos) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tabHeader)
                .setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.search_tab_header_text_color
                    )
                )
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tabHeader)
                .setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.search_tabs_disabled_text_color
                    )
                )
        }
    }

    fun updateData(books: Array<LibraryTabs>) {
        this.tabTitles = books
        notifyDataSetChanged()
    }

    fun updateSelectedTabItem(selectedTabPos: Int) {
        this.selectedTabPos =selectedTabPos
        notifyDataSetChanged()
    }

    class TabItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
