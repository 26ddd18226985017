/*
 * Holds a playlist's listening progress as a Gson data class, and each constructor property with
 * an annotation is read from and written to the JSON key in its SerializedName.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName
import java.util.HashMap

/**
 * localPrefTimeInMill has no SerializedName, so Gson maps it under its own field name;
 * bookListenedStateMap maps String keys to Long values.
 */
public data class PlayListProgress constructor(
    @SerializedName("list_id")
    val listId: Long = 0,
    @SerializedName("play_list_progress")
    var playListProgress: Float = -1f,
    @SerializedName("books_count")
    val bookCount: Int = 0,
    @SerializedName("last_played_book_id")
    var lastPlayedBookObjId: String = "",
    @SerializedName("mark_ad_finished")
    var isMarkedAsFinished: Boolean = false,
    @SerializedName("total_audio_duration")
    var totalAudioDuration: Long = 1,
    @SerializedName("book_listened_states")
    var bookListenedStateMap: HashMap<String, Long> = hashMapOf(),
    var localPrefTimeInMill: Long = 0L
)
