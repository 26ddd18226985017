package co.oblatia.android.adapter

import co.oblatia.android.model.BookCardsItem

/**
 * Callback for tapping a liked-card book.
 */
interface OnLikedCardsBookClickListener {
    fun onBookSelected(book: BookCardsItem)

}
