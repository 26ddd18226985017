/*
 * Shows a list of BooksItem in a RecyclerView, inflating the caller-supplied layout resource for
 * each row. Each row gets a PopularCategoryItemViewHolder that shares one OnBookClickListener, and
 * the holder fills in the row's data. Callers replace the list through updateDataSet, which
 * redraws every row.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.model.BooksItem

class PopularCategoryItemsRecyclerAdapter(
    var booksList: List<BooksItem>,
    val inflateResLayout: Int, var onBookClickListener: OnBookClickListener
) : RecyclerView.Adapter<PopularCategoryItemViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PopularCategoryItemViewHolder {
        var adapterLayout = LayoutInflater.from(parent.context)
            .inflate(inflateResLayout, parent, false) as ViewGroup

        return PopularCategoryItemViewHolder(adapterLayout, onBookClickListener)
    }

    override fun getItemCount(): Int {
        // Returns the list size. An empty list gives 0 with or without the isNotEmpty check.
        return if (booksList.isNotEmpty()) booksList.size else 0
    }

    override fun onBindViewHolder(holder: PopularCategoryItemViewHolder, position: Int) {
        if (booksList.isNotEmpty()) {
             holder.bindData(booksList[position])
        }
    }

    /**
     * Swaps in the new list and rebinds all rows, so getItemCount and onBindViewHolder read the
     * new list from then on.
     */
    fun updateDataSet(booksList: List<BooksItem>) {
        this.booksList = booksList
        notifyDataSetChanged()
    }


}
