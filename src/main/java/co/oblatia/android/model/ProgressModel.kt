/*
 * Reading-progress record for one login and book, with each property mapped to a snake_case JSON
 * key through Gson's SerializedName.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument instance is possible; progress and updated_at
 * stay as raw strings.
 */
data class ProgressModel(
    @SerializedName("login_id")
    val loginId: Long = 0,
    @SerializedName("created_from_device")
    val createdFromDevice: String = "",
    @SerializedName("updated_from_device")
    val updatedFromDevice: String = "",
    @SerializedName("progress")
    val progress: String = "",
    @SerializedName("updated_at")
    val lastUpdatedTime: String = "",
    @SerializedName("mark_as_finished")
    val isMarkAsFinished: Boolean = false,
    @SerializedName("book_id")
    val bookId: Long = 0
)
