package co.oblatia.android.adapter

import co.oblatia.android.model.BooksItem

/**
 * Callbacks for book, author and audio taps.
 */
interface OnBookClickListener {
    fun onBookSelected(book: BooksItem)
    fun onAuthorSelected(book: BooksItem, position: Int)
    fun onAudioBookSelected(book: BooksItem)

    fun getFromSource(): String
}
