/*
 * Holds a book's reading and listening progress as exchanged in JSON, with per-track progress kept
 * in tracksWithProgress under string keys.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

/**
 * Both progress values default to -1 rather than 0; localPrefTimeInMill has no serialized name, so
 * Gson uses the field name.
 */
data class BookProgress(
    @SerializedName("object_id")
    val objectId: String = "",
    @SerializedName("read_progress")
    var readProgress: Float = -1f,
    @SerializedName("listen_progress")
    var listenProgress: Float = -1f,
    @SerializedName("last_read_content_id")
    var bookLastReadContentId: String = "",
    @SerializedName("last_listen_content_id")
    var bookLastListenContentId: String = "",
    @SerializedName("last_duration")
    var lastDuration: Long = 0,
    @SerializedName("progress_type")
    var bookProgressType: String = "",
    var localPrefTimeInMill: Long = 0,
    @SerializedName("tracks_progress")
    var tracksWithProgress: HashMap<String, ContentsProgress> = hashMapOf(),

    )
