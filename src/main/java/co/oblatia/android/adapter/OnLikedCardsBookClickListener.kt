package co.oblatia.android.adapter

import co.oblatia.android.model.BookCardsItem

/**
 * Callback for tapping a liked-card book; the book may be null.
 */
interface OnLikedCardsBookClickListener {
    fun onBookSelected(book: BookCardsItem?)

}
