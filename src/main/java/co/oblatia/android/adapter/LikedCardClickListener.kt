/*
 * Callbacks from the liked-cards screens: share or delete a card, drop a book, and refresh the
 * card count.
 */
package co.oblatia.android.adapter

import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.CardsItem

interface LikedCardClickListener {
    fun onShareClicked(item: CardsItem)
    fun onDeleteClicked(item: CardsItem, position: Int, parentIndex: Int)
    fun onBookRemoved(bookCardsItem: BookCardsItem)
    fun updateCardCount()
}
