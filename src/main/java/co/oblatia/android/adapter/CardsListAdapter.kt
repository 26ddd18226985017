/*
 * Binds a list of cards, each with a gradient or remote background image, an optional tint, a like
 * count and a title, and reports taps with the row position and a category label. Items live in an
 * AsyncListDiffer, so callers change the list through differ, and updates are diffed by
 * CardsListAdapterDifferCallback. updateWidthCount has to run before rows are bound, because card
 * width is divided by count.
 */
package co.oblatia.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.model.CardsItem
import co.oblatia.android.utils.AppUtils

class CardsListAdapter(
    val parentPosition: Int,
    var onCardClick: onCardClickListener
) : RecyclerView.Adapter<CardsListAdapter.ViewHolder>() {
    private val differCallback = CardsListAdapterDifferCallback()
    val differ = AsyncListDiffer(this, differCallback)
    /**
     * Number of cards that fit across the screen width; the default -1 would give a negative
     * width, so updateWidthCount sets it first.
     */
    var count: Float = -1F
    /**
     * Assigned in onCreateViewHolder; reading it before any holder exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    var categoryItem: String = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.thirdparty_card_view, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = differ.currentList[position]
        // Width is screenWidth / count and height is screenWidth / 2.4, both truncated;
        // screenWidth 1080 with count 2.5 gives 432 by 450.
        holder.itemView.findViewById<CardView>(R.id.cardRoot).layoutParams =
            ViewGroup.LayoutParams(
                (AppUtils.screenWidth / count).toInt(),
                (AppUtils.screenWidth / 2.4).toInt()
            )
        holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewThirdparty).background =
            AppUtils.getGradientDrawableFromColors(data.cardMeta.startColor, data.cardMeta.endColor)

        holder.itemView.findViewById<AppCompatTextView>(R.id.cardContentText).text = data.content

        // With no background image, clear cancels any pending load and removes an image left on
        // this recycled view, so only the gradient shows.
        if (data.cardMeta.bgImage.isNotEmpty()) {
            GlideApp.with(holder.itemView.context).load(data.cardMeta.bgImage)
                .placeholder(R.drawable.banner_cover_placeholder)
                .into(holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewThirdparty))

        } else {
            GlideApp.with(holder.itemView.context)
                .clear(holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewThirdparty))
        }
        // The else branch clears the filter so a recycled view does not keep a tint from an
        // earlier card.
        if (data.cardMeta.cardtint) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewThirdparty)
                .setColorFilter(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.image_tint_color
                    )
                )
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewThirdparty).clearColorFilter()
        }


        if (data.likeStatus) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.likesCount)
                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.filled_heart_max, 0, 0, 0)
        }

        holder.itemView.findViewById<AppCompatTextView>(R.id.likesCount).text =
            data.likesCount.toString()

        // The drawable left in place depends only on likeStatus: a small filled heart when liked,
        // none otherwise.
        if (data.likeStatus) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.likesCount)
                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_fill_mini, 0, 0, 0)
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.likesCount)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        holder.itemView.findViewById<AppCompatTextView>(R.id.likesCount).text =
            data.likesCount.toString()
        holder.itemView.findViewById<AppCompatTextView>(R.id.cardBookTitle).text = data.title

        // adapterPosition is read at click time, so it reflects moves since binding; it is
        // RecyclerView.NO_POSITION (-1) if the item has been removed.
        holder.itemView.setOnClickListener {
            onCardClick?.onCardClickListener(holder.adapterPosition, categoryItem)
        }

    }

    /**
     * Only stores the values and does not redraw, so call it before the list is submitted or
     * bound.
     */
    fun updateWidthCount(count: Float, categoryItem: String) {
        this.categoryItem = categoryItem
        this.count = count
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    inner class ViewHolder(
        view: View,
    ) : RecyclerView.ViewHolder(view)

    /**
     * Receives the tapped position and the categoryItem last passed to updateWidthCount.
     */
    interface onCardClickListener {
        fun onCardClickListener(position: Int, categoryItem: String)
    }
}
