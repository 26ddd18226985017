/*
 * Binds a list of books into holders built from a layout the caller chooses, so one adapter can
 * serve different row designs. Each holder gets onBookClickListener when it is created, and the
 * book plus categoryName when it is bound. updateDataSet swaps in the whole list and redraws every
 * row without diffing.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.model.BooksItem
import co.oblatia.android.viewholder.CategoryItemViewHolder

class CategoryItemsRecyclerAdapter(
    var booksList: List<BooksItem>,
    val inflateResLayout: Int,
    var onBookClickListener: OnBookClickListener,
    var parentIndex: Int,
    var categoryName : String
) : RecyclerView.Adapter<CategoryItemViewHolder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CategoryItemViewHolder {
        return CategoryItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                inflateResLayout,
                parent, false
            ) as ViewGroup, onBookClickListener
        )
    }

    override fun getItemCount(): Int {
        // An empty list gives zero rows.
        return if(!booksList.isNullOrEmpty()) booksList.size else 0
    }


    override fun onBindViewHolder(holder: CategoryItemViewHolder, position: Int) {
        if (!booksList.isNullOrEmpty()) {
            holder.bindData(booksList[position], categoryName)
        }
    }

    fun updateDataSet(booksList: List<BooksItem>) {
        this.booksList = booksList
        notifyDataSetChanged()
    }

}
