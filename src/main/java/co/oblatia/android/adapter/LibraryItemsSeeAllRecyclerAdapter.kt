/*
 * Displays BooksItem entries as LibraryItemViewHolder rows for a see-all list. Each book is bound
 * with the adapter-wide progress and third-party flags. Besides replacing the list whole or
 * removing one book, the adapter can append a single book in place with addDataSet, which needs
 * the held list to be mutable.
 */
package co.oblatia.android.adapter

import android.util.Log
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.model.BooksItem

class LibraryItemsSeeAllRecyclerAdapter(
    private var booksList: List<BooksItem>,
    val parentPosition: Int,
    var libraryItemClickListener: LibraryItemClickListener,
    private var onBookClickListener: OnBookClickListener,
    var ISFROMTHIRDPARTYPROFILE: Boolean
) :
    RecyclerView.Adapter<LibraryItemViewHolder>() {
    /**
     * Passed to holders at creation and again on each bind, so set it before the first rows are
     * created.
     */
    var isFromSeeAll = false
    private var shouldShowProgress = false

    val currentBooksList: List<BooksItem>
        get() = booksList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LibraryItemViewHolder {
        return LibraryItemViewHolder(
            parent,
            parentPosition,
            isFromSeeAll,
            libraryItemClickListener,
            onBookClickListener
        )
    }

    override fun getItemCount(): Int {
        return if (booksList.isNotEmpty())
            booksList.size
        else
            0
    }

    override fun onBindViewHolder(holder: LibraryItemViewHolder, position: Int) {
        if (booksList.isNotEmpty()) {
            holder.bindData(
                booksList[position],
                shouldShowProgress,
                isFromSeeAll,
                ISFROMTHIRDPARTYPROFILE
            )
        }
    }

    fun updateDataSet(booksList: List<BooksItem>) {
        this.booksList = booksList
        notifyDataSetChanged()
    }

    /**
     * Adds to the held list itself rather than to a copy, then notifies the last index: going from
     * 3 to 4 books inserts at index 3.
     */
    fun addDataSet(booksList: BooksItem) {
        (this.booksList as MutableList<BooksItem>).add(booksList)
         Log.v("SelectedLibSection"," ADDED "+this.booksList.size)
        notifyItemInserted(this.booksList.size - 1)
    }

    fun showProgressForDownload(shouldShowProgress: Boolean, position: Int) {
        this.shouldShowProgress = shouldShowProgress
        notifyItemChanged(position)
    }

    fun onItemRemoved(position: Int, booksItem: BooksItem) {
        // Casting the minus result to ArrayList keeps the held list one that addDataSet can add
        // to.
        booksList =booksList.minus(booksItem) as ArrayList<BooksItem>
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, booksList.size)
    }
}
