/*
 * Holds one list's progress record, mapped by Gson to and from snake_case JSON keys; every field
 * has a default, so a missing key leaves zero, empty text or false.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class ListProgressModel(
    @SerializedName("login_id")
    val loginId: Long = 0L,
    @SerializedName("list_id")
    val listId: Long = 0L,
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
)
