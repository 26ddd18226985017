/*
 * Binds a list of CardsItem into card rows whose height comes from the screen width, showing each
 * card's text, gradient or background image, optional tint, like state and title. A tap either
 * reports the position to setCardClickListener or, while SessionManagerHelper's multiple-delete
 * flag is on, flips the item's isChecked flag, redraws the selection look and reports the new
 * checked count to deleteCardsSelectionListener. Selection state lives on the CardsItem objects
 * themselves, so getCheckedCards and clearCheckedCards read and reset it by scanning cards.
 * updateCards swaps in a whole new list and redraws every row.
 */
package co.oblatia.android.profilecreation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.CardsItem
import co.oblatia.android.utils.AppUtils

class ThirdPartyCreatedCardsAdapter(
    var cards: ArrayList<CardsItem>,
    var listener: setCardClickListener,
    var deleteCardsListener: deleteCardsSelectionListener
) : RecyclerView.Adapter<ThirdPartyCreatedCardsAdapter.ViewHolder>() {

    /**
     * Starts at -1 and holds the value last passed to updateCards.
     */
    var count: Float = -1F
    /**
     * Set from the parent in onCreateViewHolder; onBindViewHolder uses it for Glide and color
     * lookups, which works because RecyclerView creates a holder before binding it.
     */
    lateinit var context: Context

    /**
     * Both methods have empty default bodies, so an implementer overrides only the callbacks it
     * needs.
     */
    interface setCardClickListener {
        fun onCardClickListener(itemsCount: Int, cardType: String) {

        }

        fun onCardLongClickListener(
            cardsData: CardsItem,
            adapterPosition: Int,
            size: Int,
            llCardsroot: LinearLayout
        ) {

        }
    }

    interface deleteCardsSelectionListener {
        fun deleteCardsClicked(itemsCount: Int)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.thirdparty_card_view, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Keeps this holder out of RecyclerView's recycled view pool, so rows that scroll away are
        // dropped and later rows get freshly inflated holders.
        holder.setIsRecyclable(false)

        var cardsData: CardsItem = cards.get(position)
        val screenWidth: Double = AppUtils.getScreenWidth().toDouble()
        // Height is screen width divided by 2.4, so a 1080 px wide screen gives a 450 px tall
        // card.
        holder.itemView.findViewById<CardView>(R.id.cardRoot).layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (screenWidth / 2.4).toInt())
        holder.itemView.findViewById<AppCompatTextView>(R.id.cardContentText).text =
            cardsData.content
        // The gradient sits in the background, so it stays visible under or instead of any bgImage
        // that Glide loads into the same view below.
        holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewThirdparty).background =
            AppUtils.getGradientDrawableFromColors(
                cardsData.cardMeta.startColor,
                cardsData.cardMeta.endColor
            )

        // Both branches set the selection look explicitly, so a rebind after notifyDataSetChanged
        // shows the item's current isChecked value.
        if (cardsData.isChecked) {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_cardsRoot)
                .setBackgroundResource(R.drawable.delete_card_bg)
            holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_delete_checkbox)
                .setVisibility(View.VISIBLE)
            holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_delete_checkbox)
                .setChecked(true)

        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_cardsRoot).setBackground(null)
            holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_delete_checkbox)
                .setVisibility(View.GONE)
        }

        // A checkbox tap is forwarded to the row's click handler, so the toggle logic runs from a
        // single place.
        holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_delete_checkbox)
            .setSingleOnClickListener {
                holder.itemView.findViewById<LinearLayout>(R.id.ll_cardsRoot).callOnClick()
            }

        holder.itemView.findViewById<LinearLayout>(R.id.ll_cardsRoot).setSingleOnClickListener {
            if (!SessionManagerHelper.getInstance().isMultipleDeleteCardsClicked) {

                // Outside delete mode the bound position is passed as the itemsCount argument,
                // together with the fixed label "Created Cards".
                listener.onCardClickListener(position, "Created Cards")

            } else {
                // The flag is changed on the shared CardsItem, so the getCheckedCards call right
                // after already sees it: with two cards checked, tapping a third reports 3, and
                // tapping one of the three unchecks it and reports 2.
                cardsData.isChecked = !cardsData.isChecked
                if (cardsData.isChecked) {
                    holder.itemView.findViewById<LinearLayout>(R.id.ll_cardsRoot)
                        .setBackgroundResource(R.drawable.delete_card_bg)
                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_delete_checkbox)
                        .setChecked(true)
                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_delete_checkbox)
                        .setVisibility(View.VISIBLE)
                    deleteCardsListener.deleteCardsClicked(getCheckedCards().size)
                } else {
                    holder.itemView.findViewById<LinearLayout>(R.id.ll_cardsRoot).setBackground(null)
                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.cards_delete_checkbox)
                        .setVisibility(View.GONE)
                    deleteCardsListener.deleteCardsClicked(getCheckedCards().size)
                }
            }
        }




        // With an empty bgImage the view is cleared, which cancels any pending load and leaves
        // only the gradient background.
        if (cardsData.cardMeta.bgImage.isNotEmpty()) {
            GlideApp.with(context)
                .load(cardsData.cardMeta.bgImage)
                .placeholder(R.drawable.banner_cover_placeholder)
                .into(holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewThirdparty))
        } else {
            GlideApp.with(context)
                .clear(holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewThirdparty))
        }

        if (cardsData.cardMeta.cardtint) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewThirdparty)
                .setColorFilter(ContextCompat.getColor(context, R.color.image_tint_color))
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewThirdparty).clearColorFilter()
        }

        if (cardsData.likeStatus)
            holder.itemView.findViewById<AppCompatTextView>(R.id.likesCount)
                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_fill_mini, 0, 0, 0);
        else
            holder.itemView.findViewById<AppCompatTextView>(R.id.likesCount)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

        holder.itemView.findViewById<AppCompatTextView>(R.id.likesCount).text =
            cardsData.likesCount.toString()

        holder.itemView.findViewById<AppCompatTextView>(R.id.cardBookTitle).text = cardsData.title



        // Reports a 1-based position (the row at position 0 is sent as 1) along with the total
        // list size; returning false tells the framework the long press was not consumed.
        holder.itemView.findViewById<LinearLayout>(R.id.ll_cardsRoot)
            .setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View?): Boolean {
                    listener.onCardLongClickListener(
                        cardsData,
                        position + 1,
                        cards.size,
                        holder.itemView.findViewById(R.id.ll_cardsRoot)
                    )
                    return false
                }

            })


    }

    /**
     * Unchecks every selected card, then redraws all rows so each selection background and
     * checkbox is hidden again.
     */
    fun clearCheckedCards() {
        val checkedCards = getCheckedCards()
        for (checkedCard in checkedCards) {
            checkedCard.isChecked = false
        }
        notifyDataSetChanged()
    }


    /**
     * Builds a new list on each call, in the same order as cards; it is empty when nothing is
     * checked.
     */
    fun getCheckedCards(): ArrayList<CardsItem> {
        val checkedCardsList = ArrayList<CardsItem>()
        for (card in cards) {
            if (card.isChecked) {
                checkedCardsList.add(card)
            }
        }
        return checkedCardsList
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    /**
     * Stores the caller's list object itself rather than a copy, so the adapter and the caller
     * share one list from then on.
     */
    fun updateCards(result: ArrayList<CardsItem>, count: Float) {
        this.count = count
        cards = result
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
