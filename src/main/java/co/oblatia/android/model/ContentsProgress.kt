/*
 * Progress for one content id, read by Gson.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ContentsProgress(
    @SerializedName("content_id") val contentId: String = "",
    @SerializedName("completed_percent") var completedPercent: Float = -1F,
    @SerializedName("total_percent") val totalPercent: Float = 0F
) : Serializable
