/*
 * Serializable pairing of a book id with a list of books.
 */
package co.oblatia.android.CardCreation.Model

import java.io.Serializable

data class BookSuggestions(
    var book_id: String,
    var books: List<Book>
) : Serializable
