/*
 * Describes a book's progress from JSON: overall progress and its type, the last content id and
 * duration, and a list of per-content progress entries.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * It is Serializable but holds a list of ContentsProgress, so Java serialization of it needs those
 * elements to be serializable as well.
 */
public data class ProgressItem constructor(
    @SerializedName("BookProgress")
    val bookProgress: Float = 0f,
    @SerializedName("BookProgressType")
    val bookProgressType: String = "",
    @SerializedName("last_content_id")
    val lastContentId: String = "",
    @SerializedName("BookContentsProgress")
    val contentsList: List<ContentsProgress> = emptyList(),
    @SerializedName("last_duration")
    val lastDuration: Float = 0f
):Serializable
