/*
 * Shows a list of filter categories as checkboxes, lets the user tick them, and narrows the list
 * by a name search. Ticking a box writes 1 or 0 into that item's status, recolours its label, sets
 * isFilterChanged and tells categeriesListener whether any shown category is now ticked. getFilter
 * does a case-insensitive substring match over filtersItem and swaps the result into categoryList,
 * which drives both binding and the item count. The filter lists hold the same item objects as
 * filtersItem, so status changes made while a search is active are still there when the search is
 * cleared.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.model.CardsFilterCategoryItem
import co.oblatia.android.utils.ThemeHelper
import java.util.ArrayList
import java.util.Locale

/**
 * filtersItem is the full source list that every search runs over; categeriesListener gets the
 * any-ticked state after every click.
 */
class CardsFilterRecyclerAdapter(
    var filtersItem: List<CardsFilterCategoryItem>,
    var categeriesListener: filterCategories
) : RecyclerView.Adapter<CardFilterViewHolder>(), Filterable {

    /**
     * Set on the first checkbox click and read by callers through isFilterChanged(); clearFilter
     * leaves it unchanged.
     */
    private var isFilterChanged: Boolean = false
    /**
     * The rows currently shown; it starts as the same list object as filtersItem and is replaced
     * by each published filter result.
     */
    private var categoryList: List<CardsFilterCategoryItem> = ArrayList()
    private var categoryFilterList: List<CardsFilterCategoryItem>

    private var selectedColor: Int = 0
    private var unSelectedButtonColor: Int = 0
    private var unSelectedColor: Int = 0
    private var unSelectedTintColor: Int = 0

    init {
        categoryList = filtersItem
        categoryFilterList = ArrayList(filtersItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardFilterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cards_filter_item_view, parent, false)
        // Colours are resolved here because a Context first becomes available from the parent;
        // binding can rely on them because RecyclerView creates a holder before it binds it.
        selectedColor = ContextCompat.getColor(parent.context, R.color.search_tab_header_text_color)
        unSelectedColor = ContextCompat.getColor(parent.context, R.color.black_text_color)
        unSelectedTintColor = ContextCompat.getColor(parent.context, R.color.cardview_shadow_start_color)
        return CardFilterViewHolder(view as ViewGroup)
    }

    override fun onBindViewHolder(holder: CardFilterViewHolder, position: Int) {
        val data = categoryList[position]
        holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_filter_checkbox).text = data.name
        // Only status 1 counts as ticked; any other value shows as unticked.
        val state = data.status == 1
        holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_filter_checkbox).isChecked = state


        // Both branches set a colour because holders are recycled and would otherwise keep the
        // previous row's colour; unticked text is white in dark mode and black_text_color
        // otherwise.
        if (state) {
            holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_filter_checkbox)
                .setTextColor(selectedColor)
        } else {
            if (ThemeHelper.isDarkMode(holder.itemView.context)) {
                holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_filter_checkbox)
                    .setTextColor(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.colorWhite
                        )
                    )
            } else {
                holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_filter_checkbox)
                    .setTextColor(unSelectedColor)
            }
        }


        // The listener is replaced on every bind, so it holds this bind's position and holder.
        holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_filter_checkbox)
            .setOnClickListener { v ->
                if ((v as CheckBox).isChecked) {
                    categoryList[position].status = 1
                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_filter_checkbox)
                        .setTextColor(selectedColor)
                } else {
                    categoryList[position].status = 0
                    if (ThemeHelper.isDarkMode(holder.itemView.context)) {
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_filter_checkbox)
                            .setTextColor(
                                ContextCompat.getColor(
                                    holder.itemView.context,
                                    R.color.colorWhite
                                )
                            )
                    } else {
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_filter_checkbox)
                            .setTextColor(unSelectedColor)
                    }
                }
                isFilterChanged = true
                // Scans the shown list for any ticked item; with statuses [0, 1, 0] the loop stops
                // at the second item and the listener gets true, and with all zeros it gets false.
                var categorySelected = false
                if (categoryList.isNotEmpty()) {
                    for (item in categoryList) {
                        if (item.status == 1) {
                            categorySelected = true
                            break
                        }
                    }
                }
                categeriesListener.filterCategoriesStates(categorySelected)
            }


    }

    override fun getItemCount(): Int {
        return categoryList.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs on a worker thread; an empty query restores the full list, and any other query
             * keeps items whose lower-cased name contains the lower-cased query, so "Ar" keeps
             * "Art" and "Star".
             */
            override fun performFiltering(charSequence: CharSequence?): FilterResults? {
                // A null query becomes the text "null" here, so it is matched as that word rather
                // than treated as empty.
                val charString = charSequence.toString()
                if (charString.isEmpty()) {
                    categoryFilterList = filtersItem
                } else {
                    val filteredList: MutableList<CardsFilterCategoryItem> =
                        ArrayList<CardsFilterCategoryItem>()
                    filtersItem.forEach { data ->
                        if (data.name.lowercase(Locale.getDefault())
                                .contains(charString.lowercase(Locale.getDefault()))
                        ) {
                            filteredList.add(data)
                        }
                        categoryFilterList = filteredList
                    }
                }
                val filterResults = FilterResults()
                filterResults.values = categoryFilterList
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // Runs on the main thread; replacing categoryList and calling notifyDataSetChanged
                // redraws every row, since no per-item diff is made.
                categoryList = filterResults?.values as ArrayList<CardsFilterCategoryItem>
                notifyDataSetChanged()
            }


        }
    }

    /**
     * Unticks only the rows currently shown, then redraws; categeriesListener is not called.
     */
    fun clearFilter() {
        categoryList.forEach { mStatus ->
            mStatus.status = 0
        }
        notifyDataSetChanged()
    }

    fun isFilterChanged() = isFilterChanged
}
