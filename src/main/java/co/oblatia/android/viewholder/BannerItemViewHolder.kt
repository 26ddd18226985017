/*
 * Shows one book as a banner card. bindData loads a rounded, centre-cropped banner image and sets
 * the title and author text. The click set up in the secondary constructor passes the bound item
 * to onBookSelected. The item must be bound before a click, because booksItem is lateinit.
 */
package co.oblatia.android.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.OnBookClickListener
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BooksItem
import co.oblatia.android.view.IRAppImageView
import kotlin.math.roundToInt

class BannerItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    lateinit var booksItem: BooksItem

    constructor(
        parent: ViewGroup,
        onclickListener: OnBookClickListener
    ) : this(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.discover_banner_item, parent, false)
    ) {
        itemView.setSingleOnClickListener {
            onclickListener.onBookSelected(booksItem)
        }
    }

    fun bindData(booksItem: BooksItem) {
        this.booksItem = booksItem
        // Gives text such as "Banner-2", or "Banner--1" when the holder has no adapter position
        // and adapterPosition returns -1.
        itemView.contentDescription = "Banner-" + adapterPosition
        // Prefers bannerUrl, then coverUrl, and when both are null an empty string is passed to
        // the loader.
        val bannerUrl = booksItem.bannerUrl?: booksItem.coverUrl
        itemView.findViewById<IRAppImageView>(R.id.bookCoverImage).loadImageWithRoundedCornersWithCenterCrop(
            bannerUrl?:"",
            R.drawable.banner_cover_placeholder,
            itemView.resources.getDimension(R.dimen.banner_card_rounded_corners_width).roundToInt()
        )
        itemView.findViewById<AppCompatTextView>(R.id.bannerBookTitle).text = booksItem.title
        itemView.findViewById<AppCompatTextView>(R.id.bannerAuthorTitle).text = booksItem.authorName
    }
}
