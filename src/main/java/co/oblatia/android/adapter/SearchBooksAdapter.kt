/*
 * Shows book search results as cards with a cover, a title and an author name. Each card's cover
 * layout is sized once when the view is created. Taps pass the Book at the holder's current
 * position to the setOnBookClickListener. addBooks replaces the whole list and redraws it.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.Book
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRPlayListTitleCoverLayout

    class SearchBooksAdapter(var searchTabData:ArrayList<Book>,var bookItemClickListner: setOnBookClickListener) :
    RecyclerView.Adapter<SearchBooksAdapter.BookListHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookListHolder {
        val root = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_search_books_view, parent, false)

        val viewHolder = BookListHolder(root)

        // Cover width comes from the screen width. For example, a screen width of 1080 gives (1080
        // - 100) / 9.0 = 108.88, which toInt truncates to 108. It is set at creation because every
        // card shares the same width.
        val coverWidth = (AppUtils.screenWidth - 100) / 9.0f
        root.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout)
            .setViewWidth(coverWidth.toInt())

        viewHolder.itemView.setSingleOnClickListener{
            // The position is checked against NO_POSITION before indexing, so a tap on a holder
            // that is not bound does not index the list with -1.
            val position = viewHolder.adapterPosition
            if (position != RecyclerView.NO_POSITION) bookItemClickListner.onBookItemClickListner(searchTabData[position])
            }

        return viewHolder
    }

    override fun onBindViewHolder(holder: BookListHolder, position: Int) {
        holder.bindData(searchTabData[position])
    }

    override fun getItemCount(): Int {
        return searchTabData.size
    }

    /**
     * Replaces the list rather than appending to it, then redraws every card.
     */
    fun addBooks(trendingBooks : ArrayList<Book>){
       searchTabData = trendingBooks
        notifyDataSetChanged()
    }

    class BookListHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindData(booksItem : Book) {

            // Only a null cover_url falls back to thumbnail_url. Any non-null value is used as it
            // is.
            var cover_url:String?= booksItem.cover_url
            if(cover_url == null )cover_url = booksItem.thumbnail_url

            itemView.findViewById<IRAppImageView>(R.id.bookCoverImage)
                .loadImageWithRoundedCorners(
                    cover_url,
                    R.drawable.book_cover_placeholder,
                    itemView.context.resources.getDimension(R.dimen.small_books_titles_rounded_corners)
                        .toInt()
                )
            itemView.findViewById<IRAppImageView>(R.id.bookCoverImage).invalidate()
            itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).text = booksItem.title
            itemView.findViewById<AppCompatTextView>(R.id.titleSummaryType).text = booksItem.author_name
        }
    }


    /**
     * Callback that receives the Book behind a tapped card.
     */
    interface setOnBookClickListener {

        abstract fun onBookItemClickListner(book: Book)
    }

}
