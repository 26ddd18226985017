/*
 * Wraps the Book list returned by a search.
 */
package co.oblatia.android.model

/**
 * books has no default, so it must be given.
 */
data class SearchBooks (
    val books: List<Book>
)
