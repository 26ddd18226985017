/*
 * Shows text items as a table of contents. Each row switches between a plain title and a split
 * index-plus-subtitle layout, and between two styles. In the default style rows get card
 * backgrounds and a navigate or lock icon depending on isSubscribedUser. With isFromIndexes set,
 * rows are flat and the one at selectedItemPos is drawn in inverted colours from BookTheme. The
 * adapter keeps the flags and the selection, and onBindViewHolder passes them into
 * bindBookContents on every bind. Taps report the item's objectId to OnContentClickListener.
 */
package co.oblatia.android.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.helper.setMargins
import co.oblatia.android.model.BookTheme
import co.oblatia.android.model.TextItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.CustomTypefaceSpan

class BookContentsAdapter(private var textItems: List<TextItem>, var clickListener: OnContentClickListener) :
    RecyclerView.Adapter<BookContentsAdapter.BookContentViewHolder>() {

    var isFromIndexes: Boolean = false
    var isSubscribedUser: Boolean = false
    /**
     * Starts at 0, so in index mode the first row is highlighted until updatedSelectedItem moves
     * the selection.
     */
    var selectedItemPos: Int = 0

    class BookContentViewHolder : RecyclerView.ViewHolder {
        lateinit var textItem: TextItem
        var isSubscribedUser: Boolean = false

        constructor(itemView: View) : super(itemView)

        constructor(parent: ViewGroup, clickListener: OnContentClickListener) : this(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.book_content_item, parent, false)) {
            itemView.setOnClickListener {
                // Reads textItem, which bindBookContents sets, so a click relies on the row having
                // been bound. Only the objectId is reported, not the position.
                clickListener.onContentSelected(textItem.objectId)
            }
        }

        fun bindBookContents(item: TextItem, isFromIndexes: Boolean, isSubscribedUser: Boolean, selectedItemPos: Int) {
            textItem = item
            this.isSubscribedUser = isSubscribedUser
            itemView.findViewById<AppCompatTextView>(R.id.contentTitleView).text = textItem.title
            // The result is built from the title and the markdown. When it is empty, the row falls
            // back to the single-title layout below.
            val subContentForTitle = AppUtils.getSubContentForTitle(textItem.title, textItem.markdown)

            // Falls back to Typeface.DEFAULT when getFont yields null. The same typeface is then
            // spanned over both the subtitle and its index text.
            val fontApplied = this.itemView.context.let {
                ResourcesCompat.getFont(
                    it,
                    R.font.sf_pro_display_regular
                )
            } ?: Typeface.DEFAULT
            val fontFamily = "sf_pro_display_regular"
            val fontApplySubContent =
                CustomTypefaceSpan(fontFamily, fontApplied)
            subContentForTitle.setSpan(fontApplySubContent, 0, subContentForTitle.length, SPAN_EXCLUSIVE_EXCLUSIVE)

            val indexForSubContent = AppUtils.getIndexForSubContent(item.title)
            val fontIndexNumber = CustomTypefaceSpan(fontFamily, fontApplied)
            indexForSubContent.setSpan(fontIndexNumber, 0,
                indexForSubContent.length, SPAN_EXCLUSIVE_EXCLUSIVE)

            // Each branch sets the visibility of all three views, because recycled holders would
            // otherwise keep the layout of the previous row.
            if (subContentForTitle.isNotEmpty()) {
                itemView.findViewById<LinearLayout>(R.id.subContentTitleLayout).visibility = VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.contentTitleView).visibility = GONE
                itemView.findViewById<AppCompatImageView>(R.id.indexNavigate).visibility = GONE
                itemView.findViewById<AppCompatTextView>(R.id.subContentTitleIndex).text = indexForSubContent
                itemView.findViewById<LinearLayout>(R.id.subContentTitleLayout).findViewById<AppCompatTextView>(R.id.subContentTitleView).text = subContentForTitle
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.contentTitleView).text = textItem.title
                itemView.findViewById<AppCompatTextView>(R.id.contentTitleView).visibility = VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.indexNavigate).visibility = VISIBLE
                itemView.findViewById<LinearLayout>(R.id.subContentTitleLayout).visibility = GONE
            }

            // Index mode hides the navigate icon even if the sub-content check above made it
            // visible. It also resets the margins to zero and sets the padding to 40 px on the
            // left and 20 px on the other sides.
            if (isFromIndexes) {
                itemView.background = null
                itemView.findViewById<AppCompatImageView>(R.id.indexNavigate).visibility = GONE
                val context = itemView.context
                // The theme is read from the shared BookTheme instance at bind time, so a theme
                // change shows only after the rows are rebound.
                val currentTheme = BookTheme.getInstance(context).currentTheme
                itemView.setMargins(0, 0, 0, 0)
                itemView.setPadding(40, 20, 20, 20)
                // Compares the holder's adapterPosition with the selection. The selected row gets
                // fontColor as its background and backgroundColor for all three texts.
                if (adapterPosition == selectedItemPos) {
                    itemView.setBackgroundColor(Color.parseColor(currentTheme?.fontColor))
                    itemView.findViewById<AppCompatTextView>(R.id.subContentTitleView).setTextColor(Color.parseColor(currentTheme?.backgroundColor))
                    itemView.findViewById<AppCompatTextView>(R.id.subContentTitleIndex).setTextColor(Color.parseColor(currentTheme?.backgroundColor))
                    itemView.findViewById<AppCompatTextView>(R.id.contentTitleView).setTextColor(Color.parseColor(currentTheme?.backgroundColor))
                }
                else {
                    // Unselected sub-content rows get the theme's bottomPanelColor, while plain
                    // title rows stay transparent.
                    val bgColor = if (subContentForTitle.isNotEmpty()) Color.parseColor(currentTheme?.bottomPanelColor) else Color.TRANSPARENT
                    itemView.setBackgroundColor(bgColor)
                    itemView.findViewById<AppCompatTextView>(R.id.contentTitleView).setTextColor(Color.parseColor(currentTheme?.fontColor))
                    itemView.findViewById<AppCompatTextView>(R.id.subContentTitleView).setTextColor(Color.parseColor(currentTheme?.fontColor))
                    itemView.findViewById<AppCompatTextView>(R.id.subContentTitleIndex).setTextColor(Color.parseColor(currentTheme?.fontColor))
                }
            } else {

                itemView.findViewById<AppCompatTextView>(R.id.contentTitleView).setTextColor(ContextCompat.getColor(itemView.context,
                    R.color.header_text_color
                ))
                // Unsubscribed users see a lock icon instead of the navigate arrow, and both icons
                // are tinted with header_text_color.
                val resId = if (isSubscribedUser) R.drawable.content_navigate else R.drawable.lock_outline_black
                itemView.findViewById<AppCompatImageView>(R.id.indexNavigate).setImageResource(resId)
                itemView.findViewById<AppCompatImageView>(R.id.indexNavigate).setColorFilter(ContextCompat.getColor(itemView.context, R.color.header_text_color))
                itemView.findViewById<AppCompatImageView>(R.id.indexNavigate).visibility = VISIBLE
                // Sub-content rows get a negative top margin and the book_sub_contents_bg
                // drawable. Plain rows get 8 above and below and the book_contents_bg drawable.
                if (subContentForTitle.isNotEmpty()) {
                    itemView.setMargins(4, -15, 10, 0)
                    itemView.background = itemView.context.getDrawable(R.drawable.book_sub_contents_bg)
                } else {
                    itemView.setMargins(4, 8, 10, 8)
                    itemView.background = itemView.context.getDrawable(R.drawable.book_contents_bg)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookContentViewHolder {
        return BookContentViewHolder(parent, clickListener)
    }

    override fun getItemCount(): Int {
        return textItems.size
    }

    /**
     * Notifies the old row, stores the new position, then notifies the new row, so both redraw.
     * Moving from 0 to 4 clears row 0 and highlights row 4.
     */
    fun updatedSelectedItem(selectedItemPos: Int) {
        notifyItemChanged(this.selectedItemPos)
        this.selectedItemPos = selectedItemPos
        notifyItemChanged(this.selectedItemPos)
    }

    override fun onBindViewHolder(holder: BookContentViewHolder, position: Int) {
        holder.bindBookContents(textItems[position], isFromIndexes, isSubscribedUser, selectedItemPos)
    }

    fun updateData(books: List<TextItem>) {
        textItems = books
        notifyDataSetChanged()
    }

    /**
     * Rebinds every row so the lock and navigate icons follow the new subscription state.
     */
    fun updateIsSubsccribedUser(isSubscribedUser: Boolean) {
        this.isSubscribedUser = isSubscribedUser
        notifyDataSetChanged()
    }

}
