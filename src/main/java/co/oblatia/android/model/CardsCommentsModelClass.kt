/*
 * Holds the comments for one card and login, filled from JSON keys named in the Gson annotations.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

/**
 * Each field starts with an empty default until Gson sets it.
 */
class CardsCommentsModelClass {

    @SerializedName("login_id")
    val loginId: String = ""

    @SerializedName("card_id")
    val cardId: String = ""

    @SerializedName("comments")
    val commentsModelsClass: List<CommentsModelsClass> = ArrayList()
}
