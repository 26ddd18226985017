/*
 * Card data nested in a comment, filled by Gson; empty strings stand in for absent keys.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CommentsCard : Serializable {
    @SerializedName("title")
    var title: String = ""
    @SerializedName("content")
    var content: String = ""

    /**
     * Null when the JSON omits card_book_id.
     */
    @SerializedName("card_book_id")
    var cardBookId: Int? = null

    @SerializedName("cover_url")
    var coverUrl: String = ""

    @SerializedName("author_name")
    var authorName: String = ""
}
