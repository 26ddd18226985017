/*
 * Fills an author-or-category tile from a BooksItem. The cover area and centre title are sized to
 * a third of the screen width left after a fixed 150 margin, text colours follow the dark or light
 * theme, and the bottom label is chosen by the holder's view type. The secondary constructor
 * inflates the layout and wires the click, so holders built through it pass the bound item and the
 * view type to the listener. bindData must run before any click, because the click handler reads
 * currentBookItem.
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
import co.oblatia.android.adapter.SearchItemsRecyclerAdapter
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BooksItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ThemeHelper
import co.oblatia.android.view.IRBookCoverLayout

class AuthorCategoryItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var bookClickListener: OnBookClickListener? = null
    /**
     * Set only in bindData, so a click before the first bind throws
     * UninitializedPropertyAccessException because the property is lateinit.
     */
    lateinit var currentBookItem: BooksItem
    constructor(parent: ViewGroup, bookClickListener: OnBookClickListener) : this(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.author_category_item, parent, false)
    ) {
        this.bookClickListener = bookClickListener
        itemView.setSingleOnClickListener {
            // itemViewType is read when the click happens, so the listener gets the type of the
            // row as it is currently bound.
            bookClickListener.onAuthorSelected(currentBookItem,itemViewType)
        }

    }

    fun bindData(booksItem: BooksItem) {
        currentBookItem = booksItem
        val viewPaddings = 150

        val totalConsumedWidth = viewPaddings
        // Example: a screenWidth of 1080 gives 930 here, so each cover gets 310 after the division
        // below, and integer division drops any remainder.
        val managimgWidthForDifferentDevice = (AppUtils.screenWidth - totalConsumedWidth)
        // Three covers share the remaining screen width
        val widthForBookCover = ((managimgWidthForDifferentDevice)/3)
        itemView.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout).setViewWidth(widthForBookCover)
        val font = itemView.context.resources.getString(R.string.instareads_text_books_count_format)
        val bookCount = String.format(font,booksItem.bookCount)
        // The text under the cover gets the same width as the cover, so the text and the cover
        // line up.
        itemView.findViewById<AppCompatTextView>(R.id.centerTitleView).width= widthForBookCover
        itemView.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout).invalidate()
        val isDarkMode = ThemeHelper.isDarkMode(itemView.context)
        // Both branches recolour all three labels, so a recycled holder never keeps colours from a
        // row bound under the other theme.
        when {
            isDarkMode -> {
                itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color._darkcategory_title_text_color
                    )
                )
                itemView.findViewById<AppCompatTextView>(R.id.centerTitleView).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.colorWhite
                    )
                )
                itemView.findViewById<AppCompatTextView>(R.id.bookAuthorNameView).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.darkcategory_title_sub_text_color
                    )
                )
            }
            else -> {
                itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.category_title_text_color
                    )
                )
                itemView.findViewById<AppCompatTextView>(R.id.centerTitleView).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.body_title_text_color
                    )
                )
                itemView.findViewById<AppCompatTextView>(R.id.bookAuthorNameView).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.category_title_sub_text_color
                    )
                )
            }
        }
            // bookTitleView holds the formatted count string, not a title, and the item's name
            // goes to centerTitleView.
            itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).text = bookCount
            itemView.findViewById<AppCompatTextView>(R.id.centerTitleView).text = booksItem.name
        // Any view type other than ITEM_VIEW_TYPE_AUTHORS gets the category label, not only a
        // category view type.
        itemView.findViewById<AppCompatTextView>(R.id.bookAuthorNameView).text = if (itemViewType==SearchItemsRecyclerAdapter.ITEM_VIEW_TYPE_AUTHORS){itemView.context.resources.getString(R.string.instareads_text_authors)}else{
            itemView.context.resources.getString(R.string.instareads_text_category)}
    }
}
