/*
 * Shows playlists as square cells, each half the screen width. Admin-created lists show a single
 * rounded cover image. Other lists show a collage of up to three cover URLs, with a title and
 * owner name coloured for the current theme. A tap reports the playlist at the holder's current
 * adapter position through onListSelected. updateDataSet swaps the whole list and rebinds every
 * cell.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ThemeHelper
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRPlayListCoverImageLayout

class PlayListsDiscoverAdapter(
    var playListItems: List<PlayListInfoItem>,
    var onListClickListener: OnListsClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Every holder is a ListsViewHolder, which is why the cast in onBindViewHolder holds.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val viewHolder = ListsViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.discover_playlist_item_layout,
                parent, false
            ) as View
        )
        val screenWidth = AppUtils.getScreenWidth()
        viewHolder.itemView.apply {
            val params = layoutParams
            // Computed once per holder when it is created. For example, a screen width of 1080
            // gives a 540 by 540 cell.
            val finalWidth = (screenWidth / 2f).toInt()
            params.width = finalWidth
            params.height = finalWidth
            layoutParams = params
        }
        viewHolder.itemView.setSingleOnClickListener {
            val position = viewHolder.adapterPosition
            // A holder that has no adapter position is ignored, so a stale index is never used.
            if (position != RecyclerView.NO_POSITION) {
                onListClickListener.onListSelected(
                    playListItems[position]
                )
            }
        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        return playListItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // A fresh list on each bind, so URLs never carry over from a recycled cell.
        val coverImagesList = ArrayList<String>()
        val listType = IRPlayListCoverImageLayout.LIST_DISCOVER
        val listDetailsItem = playListItems[i]
        // Both branches set the visibility of the image, collage and title views, because a
        // recycled holder may last have shown the other kind of list.
        if(listDetailsItem.isAdminCreated) {
            (holder as ListsViewHolder).itemView.setClipToOutline(true)
            holder.itemView.findViewById<IRAppImageView>(R.id.adminListCoverImage).visibility =  View.VISIBLE
            // playlist_placeholder is passed along with the cover URL.
            holder.itemView.findViewById<IRAppImageView>(R.id.adminListCoverImage).loadImageWithRoundedCornersWithCenterCrop(listDetailsItem.listCoverImage,
                R.drawable.playlist_placeholder,
                1)
            holder.itemView.findViewById<IRPlayListCoverImageLayout>(R.id.playListCoverImageLayout).visibility =  View.GONE
            // The title and owner are hidden for admin lists, so their text is not set in this
            // branch.
            holder.itemView.findViewById<LinearLayout>(R.id.titlesLayout).visibility =  View.GONE
        } else {
            holder.itemView.findViewById<IRAppImageView>(R.id.adminListCoverImage).visibility =  View.GONE
            holder.itemView.findViewById<IRPlayListCoverImageLayout>(R.id.playListCoverImageLayout).visibility =  View.VISIBLE
            holder.itemView.findViewById<LinearLayout>(R.id.titlesLayout).visibility =  View.VISIBLE


            // Keeps at most the first three URLs. Five URLs give three, and an empty list passes
            // an empty collage.
            for (coverImageUrl in listDetailsItem.coverImageUrls.take(3)) {
                coverImagesList.add(coverImageUrl)
            }
            holder.itemView.findViewById<IRPlayListCoverImageLayout>(R.id.playListCoverImageLayout).loadBookCoverImages(
                coverImagesList,
                listType
            )
            // Colours are picked on every bind, so cells that are rebound after a theme change get
            // the matching palette.
            if (ThemeHelper.isDarkMode(holder.itemView.context)) {
                holder.itemView.findViewById<AppCompatTextView>(R.id.playListPublisher).setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.darkcategory_title_sub_text_color
                    )
                )
                holder.itemView.findViewById<AppCompatTextView>(R.id.playListTitle).setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color._darkcategory_title_text_color
                    )
                )
                holder.itemView.findViewById<CardView>(R.id.playlistcardcontainer).setCardBackgroundColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.darkfree_card_daily_bg
                    )
                )

            } else {
                holder.itemView.findViewById<AppCompatTextView>(R.id.playListPublisher).setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.category_title_sub_text_color
                    )
                )
                holder.itemView.findViewById<AppCompatTextView>(R.id.playListTitle).setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.category_title_text_color
                    )
                )
                holder.itemView.findViewById<CardView>(R.id.playlistcardcontainer).setCardBackgroundColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.free_card_daily_bg
                    )
                )
            }
            holder.itemView.findViewById<AppCompatTextView>(R.id.playListTitle).text = listDetailsItem.listName
            holder.itemView.findViewById<AppCompatTextView>(R.id.playListPublisher).text = listDetailsItem.listOwnerName
            // Set to visible on every bind, since the admin branch hides the whole titlesLayout
            // rather than this view.
            holder.itemView.findViewById<AppCompatTextView>(R.id.playListPublisher).visibility =  View.VISIBLE
        }
    }


    /**
     * Keeps the given list itself rather than a copy, then rebinds all cells.
     */
    fun updateDataSet(listItems: List<PlayListInfoItem>) {
        this.playListItems = listItems
        notifyDataSetChanged()
    }

}
