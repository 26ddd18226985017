/*
 * Maps the "sections" JSON array to categories, which may be null, alongside paging offset and
 * limit.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class DiscoverScreenResponse(
    @SerializedName("sections")
    val categories: List<CategoryItem>?,
    @SerializedName("limit")
    val limit: Int = 0,
    @SerializedName("offset")
    val offset: Int = 0
)
