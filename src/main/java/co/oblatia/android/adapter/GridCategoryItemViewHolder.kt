/*
 * Shows one book as a grid cell and reports taps on it. bindData stores the book for the click
 * handler, sizes the cover and fills the image and text views.
 */
package co.oblatia.android.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BooksItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRBookCoverLayout
import kotlin.math.roundToInt

class GridCategoryItemViewHolder(itemView: View, bookClickListener: OnBookClickListener) :
    RecyclerView.ViewHolder(itemView) {

    /**
     * The handler reads currentBookItem when the tap happens, not when it is registered. A tap
     * before bindData has run would throw on the unset lateinit property.
     */
    init {
        itemView.setSingleOnClickListener {
            bookClickListener.onBookSelected(currentBookItem)
        }
    }

    private lateinit var currentBookItem: BooksItem

    /**
     * Bind data
     */
    fun bindData(booksItem: BooksItem) {
        // Fits about three covers across the screen: with a 1080 px width, the width is (1080 -
        // 150) / 3 = 310.
        itemView.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout).setViewWidth((AppUtils.getScreenWidth() - 150) / 3)
        currentBookItem = booksItem
        // The full cover is preferred, and the thumbnail is used only when coverUrl is null.
        val imageUrl = booksItem.coverUrl ?: booksItem.thumbnailUrl
        itemView.findViewById<IRAppImageView>(R.id.bookCoverImage).loadImageWithRoundedCorners(imageUrl, R.drawable.book_cover_placeholder, itemView.context.resources.getDimension(R.dimen.book_rounded_corners_width).roundToInt())
        itemView.findViewById<IRAppImageView>(R.id.bookCoverImage).invalidate()
        itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).text = booksItem.title
        itemView.findViewById<AppCompatTextView>(R.id.bookAuthorNameView).text = booksItem.authorName
    }
}
