/*
 * Lists the books that have liked cards, one liked_cards_books row each. Each row shows a cover
 * image and a card-count line, and a tap hands the whole BookCardsItem to onBookSelected. Cover
 * width is a third of the screen width minus 150. The image falls back from the thumbnail to the
 * full cover when no thumbnail is set.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRBookCoverLayout

class LikedCardsTabRecyclerAdapter(
    var bookCardsItemsList: ArrayList<BookCardsItem>,
    var onLikedBookListener: OnLikedCardsBookClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.liked_cards_books, parent, false)
        val holder = LikedCardBookViewHolder(view)

        val itemViewLayout = view.findViewById<LinearLayout>(R.id.itemViewLayout)
        itemViewLayout.setSingleOnClickListener {
            // A negative adapterPosition means the row is being removed, so the tap is dropped
            // instead of indexing the list with -1.
            if (holder.adapterPosition < 0) return@setSingleOnClickListener
            onLikedBookListener.onBookSelected(bookCardsItemsList[holder.adapterPosition])
        }

        return holder
    }

    override fun getItemCount(): Int {
        return bookCardsItemsList.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {

        val bookItem = bookCardsItemsList[position]

        // Screen width less 150, split three ways: a screenWidth of 1080 gives 930 / 3.0, so the
        // cover layout width is 310.
        val viewWidthSum = (AppUtils.screenWidth) - 150

        holder.itemView.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout)
            .setViewWidth((viewWidthSum / 3.0f).toInt())

        var imageUrl = bookItem.thumbnailUrl

        // A null or empty thumbnailUrl falls back to coverUrl; otherwise the thumbnail is used.
        if (imageUrl.isNullOrEmpty()) {
            imageUrl = bookItem.coverUrl
        } else {
            imageUrl = bookItem.thumbnailUrl
        }

        holder.itemView.findViewById<IRAppImageView>(R.id.bookCoverImage)
            .loadImageWithRoundedCorners(
                imageUrl,
                R.drawable.book_cover_placeholder,
                holder.itemView.context.resources.getDimension(R.dimen.book_rounded_corners_width)
                    .toInt()
            )

        holder.itemView.findViewById<IRAppImageView>(R.id.bookCoverImage).invalidate()

        val cardCount = bookItem.cardCount
        var formattedText = ""

        // Only counts above 1 take the plural format; 1, 0 and a null cardCount all take the
        // single-card format.
        if ((cardCount ?: 0) > 1) {
            val format =
                holder.itemView.context.resources.getString(R.string.number_of_cards_text_format)
            formattedText = String.format(format, cardCount)
        } else {
            val format =
                holder.itemView.context.resources.getString(R.string.single_card_text_format)
            formattedText = String.format(format, cardCount)
        }

        holder.itemView.findViewById<AppCompatTextView>(R.id.numberOfCardsText).text =
            formattedText

    }

    /**
     * Keeps the caller's list itself rather than a copy, then rebinds every row.
     */
    fun updateDataSet(itemsList: ArrayList<BookCardsItem>) {
        this.bookCardsItemsList = itemsList
        notifyDataSetChanged()
    }
}
