package co.oblatia.android.helper

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.JsonUtils
import com.google.gson.reflect.TypeToken

class UserAccountPrefsHelper() {

    /**
     * Lists and books both use the MARK_AS_FINISHED_STATE key, but in different preference files
     * (userListsPref and accountPreference), so the two maps never overwrite each other.
     */
    private var accountPreference: SharedPreferences
    private val MARK_AS_FINISHED_STATE: String
    private var userListsPref: SharedPreferences
    private val USER_PLAY_LISTS: String
    private var likedCardsInBooksPref: SharedPreferences
    private val LIKED_CARDS_BOOKS: String
    private val PRIVATE_LIST_ALERT: String

    init {
        accountPreference =
            OblaTiaApplication.instance.getSharedPreferences("AccountPreference", MODE_PRIVATE)
        MARK_AS_FINISHED_STATE = "MARK_AS_FINISHED_STATE"

        userListsPref =
            OblaTiaApplication.instance.getSharedPreferences("UserListsPreference", MODE_PRIVATE)
        USER_PLAY_LISTS = "USER_PLAY_LISTS"

        likedCardsInBooksPref =
            OblaTiaApplication.instance.getSharedPreferences("LikedCardsInBooks", MODE_PRIVATE)
        LIKED_CARDS_BOOKS = "LIKED_CARDS_BOOKS"
        PRIVATE_LIST_ALERT = "PRIVATE_LIST_ALERT"
    }

    fun updateMarkAsFinishedStateForList(listId: Long, isFinished: Boolean) {
        val stateObject: String? = PreferenceHelper.get(userListsPref, MARK_AS_FINISHED_STATE, null)
        val marksFinishedListsType = object : TypeToken<HashMap<Long, Boolean>?>() {}.type
        // A missing pref is parsed from an empty string, which Gson reads as null. The check below
        // then starts an empty map. Long keys are written as JSON strings and turned back into
        // Long through the type token.
        var marksFinishedListsMap = JsonUtils.defaultGson.fromJson<HashMap<Long, Boolean>>(
            stateObject ?: "", marksFinishedListsType
        )
        if (marksFinishedListsMap == null) {
            marksFinishedListsMap = HashMap()
        }
        if (isFinished) {
            marksFinishedListsMap[listId] = true
        } else {
            marksFinishedListsMap.remove(listId)
            // Unmarking a list also clears its saved progress. Marking it finished leaves progress
            // as it is.
            removeProgressForList(listId)
        }

        PreferenceHelper.set(
            userListsPref,
            MARK_AS_FINISHED_STATE,
            JsonUtils.defaultGson.toJson(marksFinishedListsMap) ?: ""
        )
    }
    fun updateMarkAsFinishedState(bookObjId: String, isFinished: Boolean) {
        val stateObject: String? = PreferenceHelper.get(accountPreference, MARK_AS_FINISHED_STATE, null)
        val marksFinishedBooksType = object : TypeToken<HashMap<String, Boolean>?>() {}.type
        var marksFinishedBooksMap = JsonUtils.defaultGson.fromJson<HashMap<String, Boolean>>(
            stateObject ?: "", marksFinishedBooksType
        )
        if (marksFinishedBooksMap == null) {
            marksFinishedBooksMap = HashMap()
        }
        if (isFinished) {
            marksFinishedBooksMap[bookObjId] = true
        } else {
            marksFinishedBooksMap.remove(bookObjId)
            // Unmarking a book also removes it from the in-progress books.
            removeBookFromProgressBooks(bookObjId)
        }

        PreferenceHelper.set(
            accountPreference,
            MARK_AS_FINISHED_STATE,
            JsonUtils.defaultGson.toJson(marksFinishedBooksMap) ?: ""
        )
    }

    /**
     * Mutates the caller's map and writes all of it back, replacing whatever is stored. The map
     * must hold every finished book, not just this one.
     */
    fun updateMarkAsFinishedState(
        bookObjId: String,
        isFinished: Boolean,
        marksFinishedBooksMap: HashMap<String, Boolean>
    ) {
        if (isFinished) {
            marksFinishedBooksMap[bookObjId] = true
        } else {
            marksFinishedBooksMap.remove(bookObjId)
            removeBookFromProgressBooks(bookObjId)
        }

        PreferenceHelper.set(
            accountPreference,
            MARK_AS_FINISHED_STATE,
            JsonUtils.defaultGson.toJson(marksFinishedBooksMap) ?: ""
        )
    }

    fun updateLikedCardsResponse(bookCards: List<BookCardsItem>) {
        PreferenceHelper.set(
            likedCardsInBooksPref,
            LIKED_CARDS_BOOKS,
            JsonUtils.defaultGson.toJson(bookCards)
        )
    }

    fun updateUserPlayLists(playLists: List<PlayListInfoItem>) {
        for (obj in playLists) {
            val matchingList = getUserCreatedPlayListInfo(obj.listId)
            // Only private lists already stored among the user's own lists are compared. This runs
            // before the write below replaces the stored lists, so matchingList still holds the
            // previous updatedAt.
            if (matchingList != null && obj.listTypeStatus.equals(
                    "private",
                    ignoreCase = true
                )
            ) {
                val updatedAt = AppUtils.convertIso8601ToMilliSeconds(
                    obj.updatedAt,
                    AppUtils.ISO_TIME_FORMAT_WITH_MILLI_SEC
                )
                val oldUpdatedAt = AppUtils.convertIso8601ToMilliSeconds(
                    matchingList.updatedAt,
                    AppUtils.ISO_TIME_FORMAT_WITH_MILLI_SEC
                )
                if (updatedAt > oldUpdatedAt) {
                    updatePrivateListAlertPref(obj.listId, obj.listTypeStatus, true)
                }
            }
        }

        // Replaces the whole stored collection. Lists missing from playLists are dropped from
        // storage.
        PreferenceHelper.set(
            userListsPref,
            USER_PLAY_LISTS,
            JsonUtils.defaultGson.toJson(playLists)
        )
    }

    fun getUserPlayLists(): List<PlayListInfoItem> {
        val playListsString: String? = PreferenceHelper.get(userListsPref, USER_PLAY_LISTS, null)
        // A missing or empty value returns an empty list without calling Gson.
        if (playListsString.isNullOrEmpty()) return ArrayList()
        // Generate type required
        val playListsType = object : TypeToken<List<PlayListInfoItem>?>() {}.type
        val userPlayListsResponse = JsonUtils.defaultGson.fromJson(
            playListsString, playListsType
        ) as List<PlayListInfoItem>
        userPlayListsResponse.sortedWith(compareBy { it.updatedAt })
        return userPlayListsResponse
    }

    fun getPlayListFromUserPlayList(listId: Long): PlayListInfoItem? {
        val userListData = getUserPlayLists()
        for (obj in userListData) {
            if (obj.listId == listId) {
                return obj
            }
        }
        return null
    }

    fun isListIsInUserLists(listId: Long): Boolean {
        val userListData = getUserPlayLists()
        return userListData.any { it.listId == listId }
    }

    fun getUserCreatedPlayLists(): List<PlayListInfoItem> {
        val playListsString: String? = PreferenceHelper.get(userListsPref, USER_PLAY_LISTS, null)
        if (playListsString.isNullOrEmpty()) return ArrayList()
        // Generate type required
        val playListsType = object : TypeToken<List<PlayListInfoItem>?>() {}.type
        val userPlayLists = JsonUtils.defaultGson.fromJson(
            playListsString, playListsType
        ) as List<PlayListInfoItem>

        // Convert all the updated times to milliseconds
        for (obj in userPlayLists) {
            // The millisecond time is filled in on each freshly parsed item every time this runs.
            obj.updateAtTimeInMilliSec = AppUtils.convertIso8601ToMilliSeconds(
                obj.updatedAt,
                AppUtils.ISO_TIME_FORMAT_WITH_MILLI_SEC
            )
        }

        userPlayLists.sortedWith(compareBy { it.updateAtTimeInMilliSec })
        return userPlayLists.filter {
            // When userAccount is null, only items whose loginId is also null pass.
            it.loginId == userAccount?.id
        }
    }

    /**
     * Each call re-reads and re-parses every stored list. Inside the loop in updateUserPlayLists,
     * that happens once per item.
     */
    fun getUserCreatedPlayListInfo(listId: Long): PlayListInfoItem? {
        return getUserCreatedPlayLists().firstOrNull { it.listId == listId }
    }

    fun updatePrivateListAlertPref(listId: Long, status: String, isConsumed: Boolean) {
        val alertFlagsString: String? = PreferenceHelper.get(userListsPref, PRIVATE_LIST_ALERT, null)
        val alertFlagsType = object : TypeToken<HashMap<Long, String>?>() {}.type
        var alertFlagMap = JsonUtils.defaultGson.fromJson<HashMap<Long, String>>(
            alertFlagsString ?: "", alertFlagsType
        )
        if (alertFlagMap == null) {
            alertFlagMap = HashMap()
        }
        // True removes the flag, so getPrivateListAlertPref then returns null for that list. False
        // stores the status under listId and replaces any earlier one.
        if (isConsumed) {
            alertFlagMap.remove(listId)
        } else {
            alertFlagMap[listId] = status
        }

        PreferenceHelper.set(
            userListsPref,
            PRIVATE_LIST_ALERT,
            JsonUtils.defaultGson.toJson(alertFlagMap) ?: ""
        )
    }

    fun getPrivateListAlertPref(listId: Long): String? {
        val alertFlagsString: String? = PreferenceHelper.get(userListsPref, PRIVATE_LIST_ALERT, null)
        val alertFlagsType = object : TypeToken<HashMap<Long, String>?>() {}.type
        // With no stored flags, this yields an empty map, so the lookup returns null.
        val alertFlagMap = JsonUtils.defaultGson.fromJson<HashMap<Long, String>>(
            alertFlagsString ?: "", alertFlagsType
        ) ?: HashMap()
        return alertFlagMap[listId]
    }
}
