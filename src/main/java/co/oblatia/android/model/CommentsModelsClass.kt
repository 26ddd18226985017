/*
 * One comment read by Gson from JSON, with nested card and meta; absent keys leave empty or zero
 * defaults.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CommentsModelsClass : Serializable {
    @SerializedName("id")
    val id: String = ""

    @SerializedName("card_id")
    val cardId: String = ""

    @SerializedName("content")
    val content: String = ""

    @SerializedName("created_by")
    val createdBy: String = ""

    @SerializedName("created_at")
    val createdAt: String = ""

    /**
     * Unlike the val fields, likesCount and selfLike can be changed after parsing.
     */
    @SerializedName("likes_count")
    var likesCount: Int = 0

    @SerializedName("self_like")
    var selfLike: Boolean = false

    @SerializedName("card")
    val card: CommentsCard? = null

    @SerializedName("meta")
    val meta: MetaComments? = null
}
