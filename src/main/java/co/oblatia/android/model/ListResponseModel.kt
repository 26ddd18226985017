/*
 * Holds a page of list info items with its offset and limit; the item list is nullable.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class ListResponseModel(
    @SerializedName("offset")
    val offset: Int = 0,
    @SerializedName("list_info")
    val playListInfo: List<PlayListInfoItem>?,
    @SerializedName("limit")
    val limit: Int = 0
)
