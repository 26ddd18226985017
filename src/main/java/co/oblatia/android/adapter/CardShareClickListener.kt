/*
 * Callbacks through which a card reports taps on the title, author or profile, asks for or sets
 * its liked state, and sends debug text.
 */
package co.oblatia.android.adapter

import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.Profile

interface CardShareClickListener {
    fun onBookTitleClicked(cardsItem: CardsItem)
    fun onAuthorNameClicked(cardsItem: CardsItem)
    fun isLikedCardValue(cardId: Long, bookId: Long): Boolean
    fun likedThisCard(cardId: Long, bookId: Long)
    fun onUpdateDebugViewStrip(s: String)
    fun onProfileClicked(profile: Profile)
}
