/*
 * Holds one book's row on the liked-cards screen: a ViewPager2 of that book's cards. The pager is
 * backed by a nested LikedCardsBookRecyclerAdapter, which is created once per holder and refilled
 * by bindChildAdapterData on each bind. Every page change calls updateCardCount on the shared
 * listener.
 */
package co.oblatia.android.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import co.oblatia.android.R
import co.oblatia.android.helper.setShowSideItems
import co.oblatia.android.model.BookCardsItem

class LikedCardsScreenViewHolder(itemView: View, var cardClickListener: LikedCardClickListener) : RecyclerView.ViewHolder(itemView) {

    private val pageCallback =  object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            cardClickListener.updateCardCount()
        }
    }

    private var internalAdapter: LikedCardsBookRecyclerAdapter

    init {
        itemView.findViewById<ViewPager2>(R.id.eachBookCardsViewPager)
            .registerOnPageChangeCallback(pageCallback)

        // Keeps two pages built on each side of the current one, so neighboring cards are already
        // bound when swiped to.
        itemView.findViewById<ViewPager2>(R.id.eachBookCardsViewPager)
            .setOffscreenPageLimit(2)

        itemView.findViewById<ViewPager2>(R.id.eachBookCardsViewPager)
            .setShowSideItems(20, itemView.context.resources.getDimensionPixelOffset(R.dimen.cards_items_offset))

        internalAdapter = LikedCardsBookRecyclerAdapter(emptyList(), cardClickListener, this.adapterPosition)

        itemView.findViewById<ViewPager2>(R.id.eachBookCardsViewPager).adapter = internalAdapter
    }

    fun bindChildAdapterData(bookCardsItem: BookCardsItem) {
        internalAdapter.updateData(ArrayList(bookCardsItem.cards ?: arrayListOf()))
        // A lastViewedPos of 0, 1 or null leaves the pager where it is. A value of 3, for example,
        // jumps straight to the fourth card with no animation.
        if((bookCardsItem.lastViewedPos ?: 0) > 1) {
            bookCardsItem.lastViewedPos?.let { pos ->
                itemView.findViewById<ViewPager2>(R.id.eachBookCardsViewPager).setCurrentItem(pos,false)
            }
        }
    }
}
