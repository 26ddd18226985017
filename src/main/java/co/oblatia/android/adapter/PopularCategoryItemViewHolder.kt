/*
 * Binds one book tile in a popular category list. It sizes the cover from the screen width and
 * loads the cover URL with rounded corners, falling back to the thumbnail URL. It colors the title
 * and author text for dark or light mode and then sets their text. The click handler is installed
 * once in init and forwards whichever book was bound last, so bindData must run before a click can
 * be handled.
 */
package co.oblatia.android.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BooksItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ThemeHelper
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRBookCoverLayout

class PopularCategoryItemViewHolder constructor(itemView: View, bookClickListener: OnBookClickListener) : RecyclerView.ViewHolder(itemView) {

    /**
     * Being lateinit, a click that arrives before the first bindData throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentBookItem: BooksItem

    init {
        itemView.setSingleOnClickListener {
            bookClickListener.onBookSelected(currentBookItem)
        }
    }

    public fun bindData(bookItem: BooksItem) {

        // For a 1080 px screen, 1040 / 2.85 gives a 364 px cover width.
        val width = AppUtils.screenWidth - 40
        itemView.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout).setViewWidth((width / 2.85).toInt())

        // Uses the position at bind time, for example "Popular-3", which is -1 when the holder has
        // no position yet.
        itemView.contentDescription = "Popular-$adapterPosition"

        currentBookItem = bookItem
        val coverUrl = bookItem.coverUrl ?: bookItem.thumbnailUrl
        val bookCoverImgView = itemView.findViewById<IRAppImageView>(R.id.bookCoverImage)

        bookCoverImgView.loadImageWithRoundedCorners(
            coverUrl,
            R.drawable.book_cover_placeholder,
            itemView.context.resources.getDimension(R.dimen.book_rounded_corners_width).toInt()
        )

        bookCoverImgView.invalidate()
        // Colors are reapplied on every bind, so a recycled holder picks up the current mode.
        if (ThemeHelper.isDarkMode(itemView.context)) {
            itemView.findViewById<AppCompatTextView>(R.id.popularbookTitleView)
                .setTextColor(ContextCompat.getColor(itemView.context, R.color._darkcategory_title_text_color))

            itemView.findViewById<AppCompatTextView>(R.id.popularbookAuthorNameView)
                .setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.darkcategory_title_sub_text_color
                    )
                )
        } else {
            itemView.findViewById<AppCompatTextView>(R.id.popularbookTitleView)
                .setTextColor(ContextCompat.getColor(itemView.context, R.color.category_title_text_color))

            itemView.findViewById<AppCompatTextView>(R.id.popularbookAuthorNameView)
                .setTextColor(ContextCompat.getColor(itemView.context, R.color.category_title_sub_text_color))
        }

        itemView.findViewById<AppCompatTextView>(R.id.popularbookTitleView).text =
            bookItem.title
        itemView.findViewById<AppCompatTextView>(R.id.popularbookAuthorNameView).text =
            bookItem.authorName
    }
}
