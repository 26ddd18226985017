/*
 * Carries one page of discover books, plus optional playlist info under "list_info", with offset
 * and limit for paging; categoryName is mutable.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class DiscoverResponse(
    @SerializedName("books")
    val books: List<BooksItem> = emptyList(),
    @SerializedName("list_info")
    val playLists: List<PlayListInfoItem>? = emptyList(),
    @SerializedName("offset")
    val offset: Int = 0,
    @SerializedName("limit")
    val limit: Int = 0,
    var categoryName: String = ""
)
