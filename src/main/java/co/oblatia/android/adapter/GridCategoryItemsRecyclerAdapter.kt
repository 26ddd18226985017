/*
 * Feeds a list of books into GridCategoryItemViewHolder cells built from the given layout. Every
 * holder shares one click listener, and updateDataSet grows the list over time.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.model.BooksItem

class GridCategoryItemsRecyclerAdapter(
    var booksList: List<BooksItem>,
    val inflateResLayout: Int,
    var onBookClickListener: OnBookClickListener
) :
    RecyclerView.Adapter<GridCategoryItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridCategoryItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(inflateResLayout, parent, false)
        return GridCategoryItemViewHolder(view as ViewGroup, onBookClickListener)
    }

    override fun getItemCount(): Int {
        if (booksList.isNotEmpty()) {
            return booksList.size
        }
        return 0
    }

    override fun onBindViewHolder(holder: GridCategoryItemViewHolder, position: Int) {
        if (booksList.isNotEmpty()) {
            holder.bindData(booksList[position])
        }
    }

    /**
     * Appends instead of replacing. For example, 10 current books plus 5 new ones gives 15. Every
     * row is then redrawn, not just the added ones.
     */
    fun updateDataSet(booksList: List<BooksItem>) {
        this.booksList = this.booksList + booksList
        notifyDataSetChanged()
    }
}
