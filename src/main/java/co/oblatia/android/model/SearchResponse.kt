/*
 * Holds one search result decoded by Gson. The matches are grouped into separate lists of books,
 * full audiobooks, categories and authors, alongside the query string.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

/**
 * Every list holds BooksItem entries and defaults to empty, and query defaults to an empty string.
 */
data class SearchResponse(
    @SerializedName("books")
    val books: ArrayList<BooksItem> = ArrayList(),

    @SerializedName("query")
    val query: String = "",

    @SerializedName("fullaudiobooks")
    val fullaudiobooks: ArrayList<BooksItem> = ArrayList(),

    @SerializedName("categories")
    val categories: ArrayList<BooksItem> = ArrayList(),

    @SerializedName("authors")
    val authors: ArrayList<BooksItem> = ArrayList()
)
