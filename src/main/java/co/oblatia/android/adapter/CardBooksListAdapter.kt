/*
 * Shows a list of books as cards, each with a cover image, a title and a category name, and passes
 * taps to the supplied listener. Both binding and clicking read searchTabData by position, so the
 * list must not change without a notify call. addBooks swaps in a whole new list and redraws every
 * row. Each holder gets its width and click handler once, when it is created, and its content on
 * every bind.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BooksItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRPlayListTitleCoverLayout

class CardBooksListAdapter(
    var searchTabData: ArrayList<BooksItem>,
    var bookItemClickListner: setOnBookClickListener
) :
    RecyclerView.Adapter<CardBooksListAdapter.BookListHolder>() {


    interface setOnBookClickListener {
        fun onBookItemClickListner(booksItem: BooksItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookListHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_search_books_view, parent, false)
        val holder = BookListHolder(view)
        // Cover width is the screen width less 100, divided by nine and truncated, so a 1080-pixel
        // screen gives 980 / 9 = 108.
        holder.itemView.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout)
            .setViewWidth(((AppUtils.getScreenWidth() - 100) / 9.0f).toInt())

            // The handler is attached once per holder and looks up the holder's current position
            // at tap time, so a recycled holder reports whichever item it now shows.
            holder.itemView.setSingleOnClickListener {
                // A negative position means the holder is no longer bound to an item, and indexing
                // the list with it would throw.
                if (holder.adapterPosition < 0) return@setSingleOnClickListener
                bookItemClickListner.onBookItemClickListner(searchTabData[holder.adapterPosition])
            }
        return holder
    }


    override fun onBindViewHolder(holder: BookListHolder, position: Int) {
        val booksItem = searchTabData[position]
        holder.bindData(booksItem)
    }

    override fun getItemCount(): Int {
        return searchTabData.size
    }

    class BookListHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        fun bindData(booksItem: BooksItem) {
            // A null cover URL falls back to the thumbnail URL, which may itself be null.
            val imageUrl = booksItem.coverUrl ?: booksItem.thumbnailUrl

            itemView.findViewById<IRAppImageView>(R.id.bookCoverImage).loadImageWithRoundedCorners(
                imageUrl,
                R.drawable.book_cover_placeholder,
                itemView.context.resources.getDimension(R.dimen.small_books_titles_rounded_corners)
                    .toInt()
            )
            itemView.findViewById<IRAppImageView>(R.id.bookCoverImage).invalidate()
            itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).text = booksItem.title
            itemView.findViewById<AppCompatTextView>(R.id.titleSummaryType).text = booksItem.categoryName
        }
    }

    /**
     * The passed list itself is kept, not a copy, so later changes by the caller appear at the
     * next rebind.
     */
    fun addBooks(trendingBooks: java.util.ArrayList<BooksItem>) {
        searchTabData = trendingBooks
        notifyDataSetChanged()
    }

}
