package co.oblatia.android.adapter

import co.oblatia.android.model.BooksItem

/**
 * Callbacks for book, author and audio taps; the book may be null.
 */
interface OnBookClickListener {
    fun onBookSelected(book: BooksItem?)
    fun onAuthorSelected(book: BooksItem?, position: Int)
    fun onAudioBookSelected(book: BooksItem?)

    val fromSource: String?
}
