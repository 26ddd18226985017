/*
 * Gson model for one page of book progress entries, with offset and limit.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

/**
 * The progress list is nullable and, unlike offset and limit, has no default.
 */
data class LibraryBookProgressModel(
    @SerializedName("offset")
    val offset:Int=0,
    @SerializedName("limit")
    val limit:Int=0,
    @SerializedName("progress")
    val progressModels :List<ProgressModel>?
)
