/*
 * Gson model that splits book ids into active and inactive sets under their own JSON keys.
 */
package co.oblatia.android.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LibrarySyncBooksModel(
    @Expose
    @SerializedName("active_book_ids")
    var activeBookIds: LinkedHashSet<Long> = linkedSetOf(),
    @Expose
    @SerializedName("inactive_book_ids")
    var inActiveBookIds: LinkedHashSet<Long> = linkedSetOf(),
)
