/*
 * Describes one login's reading progress on one book, with timestamps and a finished flag.
 */
package co.oblatia.android.profilecreation.models

import co.oblatia.android.model.ProgressItem
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field has a default, so a no-argument call gives book_id 0, empty strings and an empty
 * progress list.
 */
data class Progress(
    @SerializedName("book_id") val book_id: Int = 0,
    @SerializedName("created_at") val created_at: String = "",
    @SerializedName("login_id") val login_id: Int = 0,
    @SerializedName("mark_as_finished") val mark_as_finished: Boolean = false,
    @SerializedName("progress") val progress: List<ProgressItem> = emptyList(),
    @SerializedName("updated_at") val updated_at: String = ""
) : Serializable
