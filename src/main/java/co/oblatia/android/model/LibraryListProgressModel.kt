/*
 * Gson model for one page of list progress entries, read from "list_progress_info".
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

/**
 * The entry list is nullable and, unlike offset and limit, has no default.
 */
data class LibraryListProgressModel(
    @SerializedName("offset")
    val offset: Int = 0,
    @SerializedName("limit")
    val limit: Int = 0,
    @SerializedName("list_progress_info")
    val progressModels: List<ListProgressModel>?
)
