/*
 * Pages through one book's liked cards, painting each card with a gradient between its cardMeta
 * start and end colors and showing its content text. Delete and share taps are resolved to the
 * card at the holder's current position and passed to the LikedCardClickListener. Delete also
 * passes parentIndex, so the listener knows which book the card came from. After a deletion,
 * updateItemRemoved drops the card locally, animates the change and asks the listener to refresh
 * the count.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.CardsItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.AutoResizingTextView
import co.oblatia.android.view.IRAppImageView

class LikedCardsBookRecyclerAdapter(
    var likedCardsList: List<CardsItem>,
    var likedCardClickListener: LikedCardClickListener,
    var parentIndex: Int,
) : RecyclerView.Adapter<LikedCardViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): LikedCardViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.liked_card_item_view, parent, false)
        val holder = LikedCardViewHolder(view)

        // adapterPosition is read at tap time, not at creation, because the holder is reused for
        // other cards. NO_POSITION means the item is mid-removal, so the tap is ignored.
        view.findViewById<AppCompatImageView>(R.id.cardDelete).setSingleOnClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                likedCardClickListener.onDeleteClicked(likedCardsList[position], position, parentIndex)
            }
        }

        view.findViewById<AppCompatImageView>(R.id.cardShare).setSingleOnClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                likedCardClickListener.onShareClicked(likedCardsList[position])
            }
        }

        return holder
    }

    override fun getItemCount() = likedCardsList.size


    override fun onBindViewHolder(
        holder: LikedCardViewHolder,
        position: Int
    ) {
        holder.itemView.findViewById<IRAppImageView>(R.id.cardBackground)
            .setBackground(AppUtils.getGradientDrawableFromColors(
                likedCardsList[position].cardMeta.startColor,
                likedCardsList[position].cardMeta.endColor
            ))

        holder.itemView.findViewById<AutoResizingTextView>(R.id.cardContentText)
            .setText(likedCardsList[position].content)
    }

    fun updateData(list: List<CardsItem>) {
        // The incoming list is copied, so later changes to the caller's list do not reach this
        // adapter without a notify.
        likedCardsList = ArrayList(list)
        notifyDataSetChanged()
    }

    fun updateItemRemoved(cardItem: CardsItem, i: Int) {
        // The loop walks the list as it was when the loop began, because reassigning
        // likedCardsList does not change the iterator. minus returns a new list without the first
        // element equal to cardItem.
        for(card in likedCardsList) {
            if(cardItem.bookCardId == card.bookCardId) {
                likedCardsList = likedCardsList.minus(cardItem)
                notifyItemRemoved(i)
                // i is the position to animate out. Rebinding from i onward keeps the positions
                // that later cards report in their click handlers current.
                notifyItemRangeChanged(i, likedCardsList.size)
                likedCardClickListener.updateCardCount()
            }
        }
    }
}
