/*
 * Serializable record of one library book's state: its id, active flag, book item and server
 * update time.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LibraryBookUpdates(
    @SerializedName("book_id")
    val bookId: Long = 0,
    @SerializedName("is_active")
    var isActive: Boolean = false,
    @SerializedName("book_item")
    var booksItem: BooksItem,
    var localPrefTimeInMill: Long = 0,
    @SerializedName("updated_at")
    var lastUpdatedAt: String = ""
) : Serializable
