/*
 * Displays a list of BooksItem entries as LibraryItemViewHolder rows for one library section.
 * Holders get parentPosition, isFromSeeAll and both listeners when they are created. Each bind
 * passes the book plus the adapter-wide progress and third-party flags. The list is replaced whole
 * by updateDataSet or shrunk by onItemRemoved, and each is followed by the matching notify call.
 */
package co.oblatia.android.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.model.BooksItem

class LibraryItemsRecyclerAdapter(
    private var booksList: List<BooksItem>,
    val parentPosition: Int,
    var libraryItemClickListener: LibraryItemClickListener,
    private var onBookClickListener: OnBookClickListener,
    var ISFROMTHIRDPARTYPROFILE: Boolean
) :
    RecyclerView.Adapter<LibraryItemViewHolder>() {
    /**
     * Read in onCreateViewHolder, so it must be set before the first rows are created if every
     * holder is to get it.
     */
    var isFromSeeAll = false

    /**
     * One flag for all rows: after showProgressForDownload(true, 3), any row rebound later also
     * gets true until the flag is reset.
     */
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

    fun showProgressForDownload(shouldShowProgress: Boolean, position: Int) {
        this.shouldShowProgress = shouldShowProgress
        notifyItemChanged(position)
    }

    fun onItemRemoved(position: Int, booksItem: BooksItem) {
        // minus drops the first book equal to booksItem, and position must be that book's index so
        // the later rows rebind in order.
        booksList = booksList.minus(booksItem)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, booksList.size)
    }
}
