/*
 * Shows one row per card, each labelled with its 1-based index and the total through a format
 * string, so with noOfCards 5 the third row gets 3 and 5. updateTillItem records a position and
 * rebinds every row.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R

class CardsIndicatorRecyclerAdapter(
    var noOfCards: Int,
) : RecyclerView.Adapter<CardsIndicatorViewHolder>() {
    /**
     * Stays -1 until updateTillItem is called.
     */
    private var itemPos: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardsIndicatorViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cards_indicator_item_view, parent, false)
        return CardsIndicatorViewHolder(view)
    }

    override fun getItemCount(): Int {
        return noOfCards
    }

    override fun onBindViewHolder(holder: CardsIndicatorViewHolder, position: Int) {
        val cardCount = holder.itemView.findViewById<AppCompatTextView>(
            R.id.numberOfCardsCount
        )
        // position + 1 turns the 0-based adapter position into a 1-based count.
        cardCount.text = String.format(
            holder.itemView.context.resources.getString(R.string.count_of_liked_cards_format_text),
            position + 1,
            noOfCards
        )

    }

    fun updateTillItem(itemPos: Int) {
        this.itemPos = itemPos
        notifyDataSetChanged()
    }


}
