/*
 * Wraps suggested books, mapping the JSON key books onto suggestedBooks.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class SuggestedBooks(
    @SerializedName("books")
    val suggestedBooks: List<BooksItem>
)
