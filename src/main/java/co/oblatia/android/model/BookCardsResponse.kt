/*
 * Holds one paged JSON response: offset, limit and the book_cards list of BookCardsItem entries.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class BookCardsResponse (
    @SerializedName("offset")
    val offset: Int = 0,
    @SerializedName("limit")
    val limit: Int = 0,
    @SerializedName("book_cards")
    val bookCards:  List<BookCardsItem> = listOf()

)
