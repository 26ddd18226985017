/*
 * Lists books as cover, title and category cells and reports a tapped book to a listener. Each
 * holder's cover width is set once when it is created, from the screen width, and the click
 * handler is attached at the same time. It looks up the book by the holder's current adapter
 * position when tapped. addBooks replaces the whole list and rebinds.
 */
package co.oblatia.android.CardCreation.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BooksItem
import co.oblatia.android.utils.AppUtils
import kotlinx.android.synthetic.main.card_search_books_view.view.*

class FinishedBookAdapter (
    var searchTabData: ArrayList<BooksItem>,
    var bookItemClickListner: setOnBookClickListener
) : RecyclerView.Adapter<FinishedBookAdapter.BookListHolder>(){

    interface setOnBookClickListener {
        fun onBookItemClickListner(booksItem: BooksItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookListHolder {
        val view: View =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.card_search_books_view, parent, false)
        val bookListHolder = BookListHolder(view)
        // Cover width is (screen width - 100) / 9, so 1080 gives 980 / 9 ≈ 108.9, truncated to 108
        // by toInt.
        val screenWidth=AppUtils.getScreenWidth()
        val screenPadding=100
        val bookImageWidth=screenWidth-screenPadding
        val imageWidth=bookImageWidth/9f
        bookListHolder.itemView.bookCoverLayout.setViewWidth(imageWidth.toInt())
        // Attached once per holder rather than per bind, so the item is found from adapterPosition
        // at tap time, not from a position captured earlier.
        bookListHolder.itemView.setSingleOnClickListener {

            // adapterPosition is -1 while the holder has no valid position, and the size check
            // covers a list replaced by addBooks before the tap arrives.
            if (bookListHolder.adapterPosition>=0 &&
                searchTabData.size>bookListHolder.adapterPosition){
                bookItemClickListner.onBookItemClickListner(searchTabData[bookListHolder.adapterPosition])
            }
        }
        return bookListHolder

    }

    override fun onBindViewHolder(holder: BookListHolder, position: Int) {
        val mBooks: BooksItem = searchTabData.get(position)
        holder.bindData(mBooks)
    }

    override fun getItemCount(): Int {
        return searchTabData.size
    }

    fun addBooks(trendingBooks: ArrayList<BooksItem>) {
        // Keeps the caller's list itself, so later changes the caller makes to it show up here
        // once the adapter rebinds.
        searchTabData=trendingBooks
        notifyDataSetChanged()
    }

    class BookListHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindData(booksItem: BooksItem) {
            // The cover URL is preferred, and the thumbnail is used only when coverUrl is null.
            val image = booksItem.coverUrl ?: booksItem.thumbnailUrl
            itemView.bookCoverImage.loadImageWithRoundedCorners(
                image,
                R.drawable.book_cover_placeholder,
                itemView.context.resources.getDimension(R.dimen.small_books_titles_rounded_corners)
                    .toInt()
            )
            itemView.bookCoverImage.invalidate()
            itemView.bookTitleView.text = booksItem.title
            itemView.titleSummaryType.text = booksItem.categoryName

        }

    }

}
