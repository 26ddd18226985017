/*
 * Holds one book card as Gson reads it from JSON: author and book details, card ids and content,
 * counters, the poster's profile, and like and share flags. It implements Serializable, so
 * CardMeta and Profile must also be serializable, or Java serialization of a card fails.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Because cardMeta, profile and startTimeMiles have no defaults, there is no no-arg constructor,
 * so Gson fills missing keys with null or zero rather than these defaults. startTimeMiles and
 * isChecked lack SerializedName, so Gson matches them by field name.
 */
data class CardsItem(
    @SerializedName("author_name") val authorName: String = "",
    @SerializedName("book_object_id") val bookObjectId: String = "",
    @SerializedName("book_card_id") val bookCardId: Long = 0,
    @SerializedName("card_meta") val cardMeta: CardMeta,
    @SerializedName("book_id") val bookId: Long = 0,
    @SerializedName("card_id") var cardId: Long = 0,
    @SerializedName("created_by") val createdBy: String = "",
    @SerializedName("card_type") val cardType: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("likes_count") var likesCount: Int = 0,
    @SerializedName("comments_count") var commentsCount: Int = 0,
    @SerializedName("shares_count") var sharesCount: Int = 0,
    @SerializedName("slot_id") val slotID: String? = "",// null but string
    @SerializedName("content") val content: String = "",
    @SerializedName("recommender_model") val recommendedModel: String = "",
    @SerializedName("profile") val profile: Profile,

    @SerializedName("like_status") var likeStatus: Boolean = false,
    @SerializedName("share_status") val shareStatus: Boolean = false,
    var startTimeMiles: Long,

    var isChecked: Boolean = false
) : Serializable
