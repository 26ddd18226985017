/*
 * Describes one title in a list, mapped by Gson from snake_case keys, plus two unannotated mutable
 * fields for a millisecond time and progress; progress starts at -1.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class ListTitleInfo(
    @SerializedName("list_id")
    val listId: Long = 0L,
    @SerializedName("updated_at")
    val updatedAt: String = "",
    @SerializedName("created_at")
    val createdAt: String = "",
    @SerializedName("book_id")
    val bookId: Long = 0L,
    @SerializedName("thumbnail_url")
    val thumbnailUrl: String? = "",
    @SerializedName("title")
    val title: String = "",
    @SerializedName("summary_type")
    val summaryType: String = "",
    @SerializedName("object_id")
    val objectId: String = "",
    @SerializedName("author_name")
    val authorName: String = "",
    @SerializedName("book_audio_duration")
    val bookAudioDuration: Long = 0L,
    var updateAtInMilliSec: Long = 0L,
    var bookProgress: Float = -1.0f
) {

    /**
     * Builds a new title from a BooksItem, preferring coverUrl over thumbnailUrl; listId,
     * createdAt, authorName and both mutable fields keep their defaults, and the receiver's own
     * values are never read.
     */
    fun convertBookItemToTitle(booksItem: BooksItem) = ListTitleInfo(
        bookId = booksItem.bookId,
        updatedAt = booksItem.updatedAt,
        objectId = booksItem.objectId,
        title = booksItem.title,
        summaryType = booksItem.summaryType,
        thumbnailUrl = booksItem.coverUrl ?: booksItem.thumbnailUrl,
        bookAudioDuration = booksItem.bookAudioDuration
    )

}
