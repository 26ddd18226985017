/*
 * Shows one page per liked book, each page holding its own ViewPager2 of that book's cards. The
 * adapter keeps the RecyclerView it is attached to, so it can find a page's view holder and reach
 * its inner pager. Through that pager it forwards card removals and reads the current card. Card
 * positions are passed out 1-based by getChildCardPos and stored 0-based by
 * updateLastViewedCardPos.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import co.oblatia.android.R
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.CardsItem

class LikedCardsViewPagerAdapter(
    var likedBooks: List<BookCardsItem>,
    var cardClickListener: LikedCardClickListener
) : RecyclerView.Adapter<LikedCardsScreenViewHolder>() {

    /**
     * Set only while the adapter is attached and null otherwise; lookups through it then find no
     * view holder.
     */
    var currentRecyclerView: RecyclerView? = null


    override fun onCreateViewHolder(parent: ViewGroup, i: Int): LikedCardsScreenViewHolder {
        val viewHolder = LikedCardsScreenViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.liked_cards_book_item,
                parent, false
            ),cardClickListener
        )
        return viewHolder
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.currentRecyclerView = recyclerView

    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.currentRecyclerView = null
    }


    override fun getItemCount(): Int {
        return likedBooks.size
    }

    override fun onBindViewHolder(holder: LikedCardsScreenViewHolder, i: Int) {
        holder.bindChildAdapterData(likedBooks[i])
    }

    /**
     * Finds the card by bookCardId and replaces the book's cards with a copy that lacks it. If no
     * cards remain, the book is dropped from likedBooks and onBookRemoved is called. Otherwise the
     * page's inner adapter is told about childPos, which only happens if that page's view holder
     * is currently laid out.
     */
    fun updateOnItemRemove(selectedCard: CardsItem,parentPos:Int,childPos:Int){
        val bookCardModel = likedBooks[parentPos]
        val cardsList: List<CardsItem>? = bookCardModel.cards
        cardsList?.forEach {
            if(it.bookCardId==selectedCard.bookCardId){
                // A null cards list becomes an empty list, which then counts as the book having no
                // cards left.
                bookCardModel.cards = (bookCardModel.cards?.minus(it)) ?: mutableListOf()
                if(bookCardModel.cards.isNullOrEmpty()){
                    likedBooks = likedBooks.minus(bookCardModel)
                    cardClickListener.onBookRemoved(bookCardModel)
                }else{
                    // tell the book's card pager that the card was removed
                    val viewHolder =
                        currentRecyclerView?.findViewHolderForAdapterPosition(parentPos)
                    val childAdapter =
                        (viewHolder as? LikedCardsScreenViewHolder)?.itemView?.findViewById<ViewPager2>(
                            R.id.eachBookCardsViewPager
                        )?.adapter
                    (childAdapter as? LikedCardsBookRecyclerAdapter)?.updateItemRemoved(selectedCard,childPos)
                }
            }
        }
    }
    /**
     * If the book was already dropped by updateOnItemRemove, minus leaves the list unchanged, but
     * both notifications still fire.
     */
    fun notifyPageRemoved(position: Int, likedBook: BookCardsItem) {
        likedBooks = likedBooks.minus(likedBook)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, likedBooks.size)
    }

    /**
     * Returns the inner pager's current item plus one: item 2 gives 3, and a missing holder or
     * pager gives 1.
     */
    fun getChildCardPos(position: Int): Int {
        val viewHolder = currentRecyclerView?.findViewHolderForAdapterPosition(position)
        return ((viewHolder as? LikedCardsScreenViewHolder)?.itemView?.findViewById<ViewPager2>(
            R.id.eachBookCardsViewPager
        )?.currentItem?:0)+1
    }

    /**
     * Undoes the plus one from getChildCardPos, so a value of 3 is stored as 2.
     */
    fun updateLastViewedCardPos(pos: Int, childPos: Int) {
        likedBooks[pos].lastViewedPos = childPos-1
    }

}
