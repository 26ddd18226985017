/*
 * Carries a list's finished flag, device records and progress entries as Gson-named lists; its var
 * fields can be set after construction, and listId defaults to 0.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class ListProgressRequestModel(
    @SerializedName("mark_as_finished")
    var markAsFinished: Boolean = false,
    @SerializedName("created_from_device")
    var createdFrom: List<CreatedFrom> = emptyList(),
    @SerializedName("updated_from_device")
    var updatedFrom: List<CreatedFrom> = emptyList(),
    @SerializedName("progress")
    var progress: List<PlayListProgress> = emptyList(),
    @SerializedName("list_id")
    var listId: Long = 0
)
