/*
 * Binds one book into a category row tile. The cover width is the screen width less a 40 margin,
 * divided by 3.9. Clicks are wired in init from the constructor's listener and report the bound
 * item through onBookSelected. bindData sets currentBookItem, and it must have run before a click
 * because the property is lateinit.
 */
package co.oblatia.android.viewholder

import android.view.View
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

class CategoryItemViewHolder(itemView: View, bookClickListener: OnBookClickListener) :
    RecyclerView.ViewHolder(itemView) {

    lateinit var currentBookItem: BooksItem
    init {
        itemView.setSingleOnClickListener {
            bookClickListener.onBookSelected(currentBookItem)
        }
    }

    fun bindData(booksItem: BooksItem,categoryName:String) {

        val viewPaddings = 40
        val totalConsumedWidth = viewPaddings
        val managimWidthForDifferentDevice = (AppUtils.screenWidth - totalConsumedWidth)
        // Example: a screenWidth of 1080 gives 1040 / 3.9 = 266.67, which toInt truncates to 266.
        itemView.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout).setViewWidth(((managimWidthForDifferentDevice)/3.9f).toInt())
        // Gives text such as "Fiction-4" for categoryName Fiction at position 4, and uses -1 as
        // the position when the holder has no adapter position.
        itemView.contentDescription =  categoryName+ "-"+ adapterPosition
        currentBookItem = booksItem
        // coverUrl wins when it is non-null. Otherwise thumbnailUrl is used, which may itself be
        // null and is passed on as it is.
        val bookCoverImageUrl = if (booksItem.coverUrl == null) booksItem.thumbnailUrl else booksItem.coverUrl
        // The corner dimension is truncated by toInt here, while the banner holder rounds its
        // corner dimension.
        itemView.findViewById<IRAppImageView>(R.id.bookCoverImage).loadImageWithRoundedCorners(bookCoverImageUrl, R.drawable.book_cover_placeholder,itemView.context.resources.getDimension(R.dimen.book_rounded_corners_width).toInt())
        itemView.findViewById<IRAppImageView>(R.id.bookCoverImage).invalidate()
        // Both branches set both labels, so a recycled holder drops the previous theme's colours.
        if (ThemeHelper.isDarkMode(itemView.context))
        {
            itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).setTextColor(ContextCompat.getColor(itemView.context,R.color._darkcategory_title_text_color))
            itemView.findViewById<AppCompatTextView>(R.id.bookAuthorNameView).setTextColor(ContextCompat.getColor(itemView.context, R.color.darkcategory_title_sub_text_color))
        }else{
            itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).setTextColor(ContextCompat.getColor(itemView.context,R.color.category_title_text_color))
            itemView.findViewById<AppCompatTextView>(R.id.bookAuthorNameView).setTextColor(ContextCompat.getColor(itemView.context, R.color.category_title_sub_text_color))
        }
        itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).text = booksItem.title
        itemView.findViewById<AppCompatTextView>(R.id.bookAuthorNameView).text = booksItem.authorName
    }
}
