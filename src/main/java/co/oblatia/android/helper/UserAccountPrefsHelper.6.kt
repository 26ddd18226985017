package co.oblatia.android.helper

import android.content.SharedPreferences
import co.oblatia.android.helper.PreferenceHelper.set
import co.oblatia.android.model.BookProgress
import co.oblatia.android.model.ContentsProgress
import co.oblatia.android.model.PlayListProgress
import co.oblatia.android.utils.JsonUtils
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.TimeUnit

class UserAccountPrefsHelper {

    private val MARK_AS_FINISHED_STATE: String

    private lateinit var accountPreference: SharedPreferences
    private lateinit var userListsPref: SharedPreferences
    private lateinit var libProgressBooksPref: SharedPreferences
    private lateinit var playListProgressPref: SharedPreferences

    /* Does nothing without a signed-in account; otherwise stores the read progress locally.
    */
    fun updateProgressForBookRead(
        bookObjId: String,
        readProgress: Float = -1f,
        listenProgress: Float = -1f,
        progressType: String,
        bookLastReadContentId: String = "",
        bookLastListenContentId: String = "",
        timeInMillis: Long = 0,
        localPrefTimeInMill: Long = 0,
        tracksProgressMap: HashMap<String, ContentsProgress> = HashMap()
    ) {
        // Without a signed-in account nothing is written, and any existing entry is left as it is.
        if (getEmailFromAccount().isEmpty()) return
        val userProgressData: BookProgress?
        val second = TimeUnit.MILLISECONDS.toSeconds(timeInMillis)


        if (libProgressBooksPref.contains(bookObjId)) {
            userProgressData = JsonUtils.fromJson(
                libProgressBooksPref.getString(bookObjId, null) ?: "",
                BookProgress::class.java
            )
            // Read progress only moves forward. An equal value still replaces progressType, and a
            // stored entry that parses to null skips this update.
            if (readProgress >= userProgressData?.readProgress ?: -1f) {
                userProgressData?.apply {
                    this.readProgress = readProgress
                    this.bookProgressType = progressType
                }
            }
            if (bookLastReadContentId.isNotEmpty()) {
                userProgressData?.apply {
                    this.bookLastReadContentId = bookLastReadContentId
                }
            }
            // The larger of read and listen progress decides the progress type
            userProgressData?.bookProgressType =
                if ((userProgressData?.readProgress ?: 0f) > (userProgressData?.listenProgress
                        ?: 0f)
                ) "Read" else "Listened"
        } else {
            // A new entry keeps the caller's progressType as given. timeInMillis is truncated to
            // whole seconds, so 90500 ms gives 90.
            userProgressData = BookProgress(
                bookObjId,
                readProgress,
                listenProgress,
                bookLastReadContentId,
                bookLastListenContentId,
                second,
                progressType
            )
        }
        userProgressData?.apply {
            // 0 means "use the current time", so a caller-supplied timestamp is never replaced.
            this.localPrefTimeInMill = if (localPrefTimeInMill == 0L) {
                Calendar.getInstance().timeInMillis
            } else {
                localPrefTimeInMill
            }
        }
        // An empty map keeps the stored track progress. A non-empty map replaces it whole, with no
        // merge.
        if (tracksProgressMap.isNotEmpty()) {
            userProgressData?.tracksWithProgress =
                tracksProgressMap
        }


        // -1f means unset. An entry with neither progress set, or one whose stored JSON parsed to
        // null, is deleted instead of saved.
        if ((userProgressData?.readProgress ?: -1f) >= 0F || (userProgressData?.listenProgress
                ?: -1f) >= 0F
        ) {
            libProgressBooksPref.set(
                bookObjId,
                JsonUtils.toJson(userProgressData)
            )
        } else {
            removeBookFromProgressBooks(bookObjId)
        }


    }

    fun updateProgressForBookListen(
        bookObjId: String,
        readProgress: Float = -1f,
        listenProgress: Float = -1f,
        progressType: String,
        bookLastReadContentId: String = "",
        bookLastListenContentId: String = "",
        timeInMillis: Long = 0,
        localPrefTimeInMill: Long = 0,
        tracksProgressMap: HashMap<String, ContentsProgress> = HashMap()
    ) {
        if (getEmailFromAccount().isEmpty()) return
        val userProgressData: BookProgress?
        val second = TimeUnit.MILLISECONDS.toSeconds(timeInMillis)

        if (libProgressBooksPref.contains(bookObjId)) {
            userProgressData = JsonUtils.fromJson(
                libProgressBooksPref.getString(bookObjId, null) ?: "",
                BookProgress::class.java
            )
            // lastDuration is updated only together with listen progress, so going backwards also
            // keeps the old duration. The read variant never updates it for an existing entry.
            if (listenProgress >= userProgressData?.listenProgress ?: -1f) {
                userProgressData?.apply {
                    this.listenProgress = listenProgress
                    bookProgressType = progressType
                    lastDuration = second
                }
            }
            if (bookLastListenContentId.isNotEmpty()) {
                userProgressData?.apply {
                    this.bookLastListenContentId = bookLastListenContentId
                }
            }
            // Determine whether the book counts as read or listened
            userProgressData?.bookProgressType =
                if ((userProgressData?.readProgress ?: 0f) > (userProgressData?.listenProgress
                        ?: 0f)
                ) "Read" else "Listened"

        } else {
            userProgressData = BookProgress(
                bookObjId,
                readProgress,
                listenProgress,
                bookLastReadContentId,
                bookLastListenContentId,
                second,
                progressType
            )

        }
        userProgressData?.apply {
            this.localPrefTimeInMill = if (localPrefTimeInMill == 0L) {
                Calendar.getInstance().timeInMillis
            } else {
                localPrefTimeInMill
            }
        }
        if (tracksProgressMap.isNotEmpty()) {
            userProgressData?.tracksWithProgress =
                tracksProgressMap
        }


        if ((userProgressData?.readProgress ?: -1f) >= 0F || (userProgressData?.listenProgress
                ?: -1f) >= 0F
        ) {
            libProgressBooksPref.set(bookObjId, JsonUtils.toJson(userProgressData))
        } else {
            removeBookFromProgressBooks(bookObjId)
        }
    }

    /**
     * Reports only that an entry exists, not whether its JSON parses.
     */
    fun getProgressBooksPreference(bookObjId: String): Boolean {
        return libProgressBooksPref.contains(bookObjId)
    }

    /**
     * Returns "" when the book has no stored progress.
     */
    fun getLibProgressBooksPref(bookObjId: String): String {
        val userProgressData = libProgressBooksPref.getString(
            bookObjId,
            null
        )
        return userProgressData ?: ""
    }


    fun getProgressForLibBook(bookObjId: String): BookProgress? {
        if (libProgressBooksPref.contains(bookObjId)) {
            return JsonUtils.fromJson(
                libProgressBooksPref.getString(bookObjId, null) ?: "",
                BookProgress::class.java
            )
        }
        return null
    }

    fun getProgressForPlayList(id: Long): PlayListProgress? {
        if (playListProgressPref.contains(id.toString())) {
            val progress = playListProgressPref.getString(
                id.toString(),
                null
            ) ?: ""
            // A stored empty string is treated the same as a missing entry.
            if (progress.isNotEmpty()) {
                return JsonUtils.fromJson(progress, PlayListProgress::class.java)
            }

        }
        return null
    }

    fun removeBookFromProgressBooks(bookObjId: String) {
        if (libProgressBooksPref.contains(bookObjId)) {
            libProgressBooksPref.edit().remove(bookObjId).apply()
        }
    }

    private fun removeProgressForList(id: Long) {
        if (playListProgressPref.contains(id.toString())) {
            playListProgressPref.edit().remove(id.toString()).apply()
        }
    }


    /**
     * Only key presence counts, so a key stored with false still reads as finished. Gson returns
     * null for the empty string, which gives false.
     */
    fun isBookMarkedAsFinished(bookObjId: String): Boolean {
        val json = accountPreference.getString(MARK_AS_FINISHED_STATE, null) ?: ""
        val type: Type = object : TypeToken<HashMap<String, Boolean>>() {}.type
        val map = JsonUtils.getDefaultGson().fromJson<HashMap<String, Boolean>>(json, type)
        return (map ?: HashMap()).containsKey(bookObjId)
    }

    fun isListMarkedAsFinished(id: Long): Boolean {
        val json = userListsPref.getString(MARK_AS_FINISHED_STATE, null) ?: ""
        // Gson converts the JSON object keys to Long here, so ids must match the numeric form
        // written.
        val type: Type = object : TypeToken<HashMap<Long, Boolean>>() {}.type
        val map = JsonUtils.getDefaultGson().fromJson<HashMap<Long, Boolean>>(json, type)
        return (map ?: HashMap()).containsKey(id)
    }
}
