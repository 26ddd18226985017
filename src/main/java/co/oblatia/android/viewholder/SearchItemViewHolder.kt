/*
 * Shows one book search result as a RecyclerView row. The secondary constructor inflates the row
 * layout and attaches a single click handler, and bindTabsData fills in the cover, size, text
 * colours, title and author for whichever book the row now holds. The click handler reads
 * currentBookItem and isFullaudiobooksItem when the click happens, so it reports the book from the
 * most recent bind.
 */
package co.oblatia.android.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.OnBookClickListener
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BooksItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ThemeHelper
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRBookCoverLayout

class SearchItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Replaced on every bind; the click handler reads it, so it must be bound before the first
     * click.
     */
    private lateinit var currentBookItem: BooksItem
    private var isFullaudiobooksItem: Boolean = false
    private var bookClickListener: OnBookClickListener? = null


    /**
     * The listener is attached once per holder rather than per bind, because recycled holders are
     * rebound many times.
     */
    constructor(parent: ViewGroup, bookClickListener: OnBookClickListener) : this(
        LayoutInflater.from(parent.context).inflate(R.layout.search_category_item,parent,false)) {
        this.bookClickListener = bookClickListener
        itemView.setSingleOnClickListener {
            if(isFullaudiobooksItem) {
                bookClickListener.onAudioBookSelected(currentBookItem)
            } else {
                bookClickListener.onBookSelected(currentBookItem)
            }
        }
    }

    fun bindTabsData(booksItem: BooksItem){
        currentBookItem=booksItem
        // Prefers the full cover and falls back to the thumbnail only when coverUrl is null.
        val url = if (booksItem.coverUrl != null) booksItem.coverUrl else booksItem.thumbnailUrl

        // Example: a screen width of 1080 gives 930, then 310 per cover.
        val cardWidth = AppUtils.getScreenWidth() - 150

        // Three covers per row
        val calculatedWidth =
            cardWidth / 3.0f

        itemView.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout).setViewWidth(
            calculatedWidth.toInt()
        )

        currentBookItem=booksItem

        itemView.findViewById<IRAppImageView>(R.id.bookCoverImage).loadImageWithRoundedCorners(
            url,R.drawable.book_cover_placeholder,
            itemView.context.resources.getDimension(R.dimen.book_rounded_corners_width).toInt()
        )
        itemView.findViewById<IRAppImageView>(R.id.bookCoverImage).invalidate()
        // Every bind resets this, so clicks on this row go to onBookSelected.
        isFullaudiobooksItem = false
        // Both branches set both colours, so a recycled row always takes the current theme's
        // colours.
        if (ThemeHelper.isDarkMode(itemView.context)) {
            itemView.findViewById<AppCompatTextView>(R.id.bookTitleView)
                .setTextColor(ContextCompat.getColor(itemView.context,R.color._darkcategory_title_text_color))
            itemView.findViewById<AppCompatTextView>(R.id.bookAuthorNameView)
                .setTextColor(ContextCompat.getColor(itemView.context,R.color.darkcategory_title_sub_text_color))
        } else {
            itemView.findViewById<AppCompatTextView>(R.id.bookTitleView)
                .setTextColor(ContextCompat.getColor(itemView.context,R.color.category_title_text_color))
            itemView.findViewById<AppCompatTextView>(R.id.bookAuthorNameView)
                .setTextColor(ContextCompat.getColor(itemView.context,R.color.category_title_sub_text_color))
        }

        itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).text=booksItem.title
        itemView.findViewById<AppCompatTextView>(R.id.bookAuthorNameView).text=booksItem.authorName
    }

}
