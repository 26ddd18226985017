/*
 * Describes one playlist as Gson maps it from snake_case JSON keys: owner, counts, likes, cover
 * images, book ids and per-book info. Every constructor parameter has a default, giving Kotlin a
 * no-argument constructor, so keys absent from the JSON keep these defaults. Two computed getters
 * derive the owner's display name from firstname and lastname.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PlayListInfoItem(
    @SerializedName("login_id") val loginId : Long = 0,
    @SerializedName("audio_time") var  totalTitlesAudioTime : Long= 1L,
    @SerializedName("book_count") var  bookCount : Int= 0,
    @SerializedName("firstname") val firstname: String = "",
    @SerializedName("is_admin_created") val isAdminCreated: Boolean = false,
    @SerializedName("list_type_status") val listTypeStatus: String = "",
    @SerializedName("cover_image_urls") var coverImageUrls: List<String> = ArrayList(),
    @SerializedName("bookobj_ids") var bookObjectIds: List<String> = emptyList(),
    @SerializedName("list_id") val listId : Long = 0,
    @SerializedName("list_like_count")val listLikesCount : Long = 0,
    @SerializedName("list_rank")val listRank : Long = 0,
    @SerializedName("updated_at")val updatedAt : String = "",
    @SerializedName("created_at")val createdAt : String = "",
    @SerializedName("cover_image")val listCoverImage: String = "",
    @SerializedName("list_name") val listName : String = "",
    @SerializedName("like_status")var likeStatus : Boolean = false,
    @SerializedName("lastname") val lastname: String = "",
    var updateAtTimeInMilliSec : Long= 0,
    @SerializedName("list_books_info") var listOfTitlesInfo: List<ListTitleInfo> = emptyList(),
    @SerializedName("is_completed") var isCompleted: Boolean = false
    ): Serializable {
    /**
     * Falls back to lastname only when firstname is empty, e.g. firstname "" and lastname "Lee"
     * give "Lee"; otherwise firstname alone is returned.
     */
    val listOwnerName :String get() = if (firstname.isEmpty()) lastname else firstname
    /**
     * Same fallback, but a non-empty firstname is joined to lastname by one space: "Ann" and "Lee"
     * give "Ann Lee".
     */
    val listOwnerNameFirstLast :String get() = if (firstname.isEmpty()) lastname else "$firstname $lastname"
}
