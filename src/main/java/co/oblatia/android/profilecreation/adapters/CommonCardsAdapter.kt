/*
 * Shows a vertical list of card sections, each with a title, a "view all" control and a horizontal
 * list of cards. On bind, each section's name is matched, ignoring case, against the CARDSPROFILE
 * values to choose which CardsListAdapter fills its inner list. Matching sections reuse the shared
 * created or liked adapter passed in. updateTotalDataSet swaps the section list and redraws
 * everything.
 */
package co.oblatia.android.profilecreation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.CardsListAdapter
import co.oblatia.android.adapter.LibrarySectionViewHolder
import co.oblatia.android.profilecreation.models.LikedCreatedCardResponse
import co.oblatia.android.utils.CARDSPROFILE
import kotlinx.android.synthetic.main.category_layout.view.*

class CommonCardsAdapter(
    var context: Context,
    private var categoryDataList: List<LikedCreatedCardResponse> = ArrayList(),
    var createdCardsAdapter: CardsListAdapter,
    var likedCardsAdapter: CardsListAdapter,
    var viewAllClickListener: LibrarySectionViewHolder.LibViewAllClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), CardsListAdapter.onCardClickListener {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.category_layout, parent, false) as ViewGroup
        return CardsSectionViewHolder(view, viewAllClickListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as CardsSectionViewHolder).let {
            // Positions past the end of the list leave the holder unbound, so it keeps whatever it
            // showed before.
            if (categoryDataList.isNotEmpty() && categoryDataList.size > position) {
                val itemData = categoryDataList[position]
                var setpos: Int = -1
                var cardTypeAdapter: CardsListAdapter? = null

                // Find the card type whose value matches the section name
                CARDSPROFILE.values().forEach {
                    // The comparison ignores case, and if several values match, the last one wins;
                    // setpos stays -1 when nothing matches, and -1 equals no ordinal.
                    if (it.value.equals(itemData.name, true)) {
                        setpos = it.ordinal
                    }
                }

                if (setpos == CARDSPROFILE.CREATEDCARDS.ordinal) {
                    cardTypeAdapter=createdCardsAdapter

                } else if (setpos == CARDSPROFILE.LIKEDCARDS.ordinal) {
                    cardTypeAdapter=likedCardsAdapter
                } else {
                    // A section whose name matches neither type gets a new adapter on every bind,
                    // with this adapter as its click listener.
                    cardTypeAdapter= CardsListAdapter(CARDSPROFILE.CREATEDCARDS.ordinal, this)
                }

                it.bindData(cardTypeAdapter, itemData)
            }

        }

    }

    fun updateTotalDataSet(result: ArrayList<LikedCreatedCardResponse>) {
        // The list reference is replaced rather than copied, and notifyDataSetChanged rebinds
        // every visible section.
        categoryDataList = result
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (categoryDataList.isNotEmpty()) categoryDataList.size else 0
    }

    override fun onCardClickListener(cardId: Int, cardType: String) {

    }

    class CardsSectionViewHolder(
        itemView: View,
        viewAllClickListener: LibrarySectionViewHolder.LibViewAllClickListener
    ) : RecyclerView.ViewHolder(itemView) {

        private lateinit var itemData: LikedCreatedCardResponse

        init {
            itemView.viewAllTitleView.setOnClickListener {
                // Reports the name of the item bound most recently to this holder, along with the
                // holder's current adapter position.
                viewAllClickListener.onViewAllClicked(itemData.name, adapterPosition)
            }
        }

        fun bindData(
            adapter: CardsListAdapter,
            categoryItem: LikedCreatedCardResponse
        ) {
            itemData = categoryItem
            itemView.categoryRecyclerView.visibility = View.VISIBLE
            itemView.categoryTitleView.text = itemData.name
            // A new horizontal layout manager is created on each bind before the chosen adapter is
            // attached.
            itemView.categoryRecyclerView.layoutManager =
                LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            itemView.categoryRecyclerView.adapter = adapter
        }

    }
}
