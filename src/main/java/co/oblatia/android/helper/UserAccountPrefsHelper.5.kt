package co.oblatia.android.helper

import android.content.Context
import android.content.SharedPreferences
import co.oblatia.android.model.BookProgress
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.ContentsProgress
import co.oblatia.android.model.LibraryBookUpdates
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.utils.FileUtils
import co.oblatia.android.utils.JsonUtils
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Every lateinit property must be assigned before any method here runs, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
class UserAccountPrefsHelper {

    private lateinit var SESSION_ACC_MODEL: String
    private lateinit var PREF_SIGNUP_SOURCE: String
    private lateinit var LIBRARY_REQUEST_STATUS: String
    private lateinit var MARK_AS_FINISHED_STATE: String
    private lateinit var USER_PLAY_LISTS: String
    private lateinit var PRIVATE_LIST_ALERT: String
    private lateinit var COOKIES_KEY: String
    private lateinit var LAST_LIKE_NOTIFICATION: String
    private lateinit var LAST_FOLLOW_NOTIFICATION: String

    private lateinit var failedBooksPrefsMap: HashMap<Long, LibraryBookUpdates>

    /*ALL PREFERENCES*/
    private lateinit var context: Context
    private lateinit var accountPreference: SharedPreferences
    private lateinit var downloadBooksPreference: SharedPreferences
    private lateinit var downloadListsPreference: SharedPreferences
    private lateinit var libProgressBooksPref: SharedPreferences
    private lateinit var userListsPref: SharedPreferences
    private lateinit var cookiesPref: SharedPreferences
    private lateinit var viewedPageUpdatePreferences: SharedPreferences
    private lateinit var isNewLoginPreference: SharedPreferences
    private lateinit var likedCardsInBooksPref: SharedPreferences
    private lateinit var lastViewFollowingCardId: SharedPreferences
    private lateinit var lastViewFollowingCardSize: SharedPreferences
    private lateinit var playListProgressPref: SharedPreferences
    private lateinit var profilePreference: SharedPreferences
    private lateinit var userStatsPreference: SharedPreferences
    private lateinit var socialNotificationPreference: SharedPreferences
    private lateinit var lastTimeMillis: SharedPreferences

    /**
     * Returns -1 when no value is stored for the key.
     */
    fun getTimeStampForCard(key: String) = viewedPageUpdatePreferences.getInt(key, -1)
    fun clearTimeStamData() = viewedPageUpdatePreferences.edit().clear().apply()

    /**
     * Downloaded books and lists are kept. Only account, progress, social and cookie data are
     * reset, along with the in-memory failed-books map and the session's cookie set.
     */
    fun clearSessionAndAccount() {
        PreferenceHelper.set(accountPreference, SESSION_ACC_MODEL, null)
        PreferenceHelper.set(accountPreference, PREF_SIGNUP_SOURCE, "")
        PreferenceHelper.set(accountPreference, LIBRARY_REQUEST_STATUS, "")
        PreferenceHelper.set(accountPreference, MARK_AS_FINISHED_STATE, "")
        PreferenceHelper.set(userListsPref, PRIVATE_LIST_ALERT, "")
        libProgressBooksPref.edit().clear().apply()
        likedCardsInBooksPref.edit().clear().apply()
        lastViewFollowingCardId.edit().clear().apply()
        lastViewFollowingCardSize.edit().clear().apply()
        playListProgressPref.edit().clear().apply()
        PreferenceHelper.set(userListsPref, USER_PLAY_LISTS, "")
        failedBooksPrefsMap.clear()
        PreferenceHelper.set(cookiesPref, COOKIES_KEY, "")
        SessionManagerHelper.getInstance().cookiesSet.clear()
        viewedPageUpdatePreferences.edit().clear().apply()
        profilePreference.edit().clear().apply()
        userStatsPreference.edit().clear().apply()
        socialNotificationPreference.edit().clear().apply()
        lastTimeMillis.edit().clear().apply()
        isNewLoginPreference.edit().clear().apply()

        // These run after lastTimeMillis is cleared so the clear does not wipe them, leaving both
        // timestamps at -1 instead of absent.
        PreferenceHelper.set(lastTimeMillis, LAST_LIKE_NOTIFICATION, -1L)
        PreferenceHelper.set(lastTimeMillis, LAST_FOLLOW_NOTIFICATION, -1L)
    }

    fun addBookToDownloads(currentTrack: BooksItem?): Boolean {
        if (currentTrack == null)
            return false

        val book = JsonUtils.toJson(currentTrack)
        PreferenceHelper.set(
            downloadBooksPreference, currentTrack.objectId, book
        )
        return true
    }

    fun addPlayListToDownloads(listId: Long, currentTrack: PlayListInfoItem?) {
        // A list id of 0 is treated as no list, so nothing is stored.
        if (listId == 0L)
            return

        if (currentTrack == null)
            return

        val playList = JsonUtils.toJson(currentTrack)
        PreferenceHelper.set(
            downloadListsPreference, listId.toString(), playList
        )
    }

    fun addTitleToDownloadedList(
        listId: Long,
        titleInfo: ListTitleInfo?,
        playList: PlayListInfoItem? = null,
        fromUpdate: Boolean = false
    ) {
        if (listId == 0L)
            return

        if (titleInfo == null)
            return

        // When the list is not saved yet, only playList is stored and titleInfo is not added to
        // it.
        var currentPlayList = getPlayListFromDownloads(listId)
        val listTitle = mutableListOf<ListTitleInfo>()
        if (currentPlayList == null) {
            addPlayListToDownloads(listId, playList)
            return
        } else {
            if (!currentPlayList.listOfTitlesInfo.isNullOrEmpty()) {
                currentPlayList.listOfTitlesInfo?.let {
                    listTitle.addAll(it)
                    var isAlreadyExits = false
                    // Titles count as duplicates when their objectId matches, so the same title is
                    // never stored twice.
                    it.forEach { title ->
                        if (title.objectId == titleInfo.objectId) {
                            isAlreadyExits = true
                        }
                    }
                    if (!isAlreadyExits) {
                        listTitle.add(titleInfo)
                    }
                    currentPlayList.listOfTitlesInfo = listTitle
                }
            }
            if (fromUpdate && playList != null) {
                // On update, the supplied list's fields replace the saved ones, but the merged
                // titles are put back on it and its own bookCount is kept.
                currentPlayList = playList
            } else {
                currentPlayList.bookCount = currentPlayList.listOfTitlesInfo?.size ?: 0
            }
            currentPlayList.listOfTitlesInfo = listTitle

            PreferenceHelper.set(
                downloadListsPreference, listId.toString(), JsonUtils.toJson(currentPlayList)
            )
        }
    }

    fun removeTitleFromDownloadedList(listId: Long, bookId: Long, playList: PlayListInfoItem? = null) {
        if (listId == 0L)
            return

        if (bookId == 0L)
            return

        var currentPlayList = getPlayListFromDownloads(listId)
        val listTitle = mutableListOf<ListTitleInfo>()
        // With no saved list or no titles, this adds an empty list, so the loop is skipped and a
        // saved list is rewritten unchanged.
        listTitle.addAll(currentPlayList?.listOfTitlesInfo ?: listTitle)
        if (listTitle.isNotEmpty()) {
            val iterator = listTitle.iterator()
            while (iterator.hasNext()) {
                val title = iterator.next()
                // Only the first title with this bookId is removed.
                if (title.bookId == bookId) {
                    iterator.remove()
                    break
                }
            }
            // A supplied playList replaces the saved fields only when there were titles to filter.
            currentPlayList = playList ?: currentPlayList
            currentPlayList?.listOfTitlesInfo = listTitle
        }

        currentPlayList?.let {
            PreferenceHelper.set(
                downloadListsPreference, listId.toString(), JsonUtils.toJson(it)
            )
        }
    }

    fun getPlayListFromDownloads(listId: Long): PlayListInfoItem? {
        if (!downloadListsPreference.contains(listId.toString())) {
            return null
        }

        val playListString = downloadListsPreference.getString(listId.toString(), "") ?: ""
        // An entry stored as an empty string reads as no list.
        return if (playListString.isNotEmpty()) {
            val type1: Type = object : TypeToken<PlayListInfoItem>() {}.type
            JsonUtils.getDefaultGson().fromJson(playListString, type1)
        } else
            null
    }

    fun isListIsInDownloads(listId: Long) = downloadListsPreference.contains(listId.toString())

    fun removePlayListFromDownloads(
        listId: Long, playlist: MutableList<String>, listOnly: Boolean = false
    ): Boolean {
        if (!isListIsInDownloads(listId)) {
            return false
        }
        // With listOnly set, each book's file and its download entry are deleted along with the
        // list.
        if (listOnly) {
            //Remove book also
            for (bookObjId in playlist) {
                val filePath: String =
                    context.filesDir.absolutePath + File.separator + bookObjId
                FileUtils.deleteFile(filePath)
                downloadBooksPreference.edit().remove(bookObjId).apply()
            }
        }
        downloadListsPreference.edit().remove(listId.toString()).apply()
        return true
    }

    fun isBookIsInAnyDownloadedPlayList(bookObjId: String): Long {
        val downloadLists = downloadListsPreference.all
        val allKeys = downloadLists.keys
        // Keys are parsed as Long because lists are stored under listId.toString().
        for (key in allKeys) {
            val listOfBook = getPlayListFromDownloads(key.toLong())
            listOfBook?.bookObjectIds?.forEach { objId ->
                if (objId == bookObjId) {
                    return key.toLong()
                }
            }
        }
        // 0 means the book is in no downloaded list. Otherwise the id of the first list that holds
        // it is returned.
        return 0L
    }

    fun isBookInDownloads(bookObjId: String): Boolean {
        return downloadBooksPreference.contains(bookObjId)
    }

    fun checkCurrentBookIsInLibrary(bookId: Long): Boolean {
        val userAccount = getUserAccount()
        val userLibrary = userAccount?.library ?: emptyList()
        userLibrary.forEach {
            if (it.bookId == bookId) {
                return true
            }
        }
        return false
    }

    fun removeBookFromDownloads(bookObjId: String): Boolean {
        if (!isBookInDownloads(bookObjId)) {
            return false
        }
        val filePath: String = context.filesDir.absolutePath + File.separator + bookObjId
        FileUtils.deleteFile(filePath)
        // commit writes synchronously, so the result reports whether the removal was saved.
        return downloadBooksPreference.edit().remove(bookObjId).commit()
    }

    fun getDownloadedBook(bookObjId: String): BooksItem? {
        return if (downloadBooksPreference.contains(bookObjId)) {
            val bookString = downloadBooksPreference.getString(bookObjId, null) ?: ""
            JsonUtils.fromJson(bookString, BooksItem::class.java)
        } else {
            null
        }
    }

    /**
     * A progress of -1 means "not given". A non-empty email from the account is required.
     */
    fun updateProgressForBook(
        bookObjId: String,
        readProgress: Float = -1.0f,
        listenProgress: Float = -1.0f,
        progressType: String,
        bookLastReadContentId: String = "",
        bookLastListenContentId: String = "",
        listenProgressInMill: Long = 0L,
        progressUpdateTime: Long = 0L,
        tracksProgressMap: HashMap<String, ContentsProgress> = hashMapOf()
    ) {
        if (getEmailFromAccount().isEmpty()) {
            return
        }
        // Stored in whole seconds, truncated: 90500 ms becomes 90.
        val lastDurationSeconds =
            TimeUnit.MILLISECONDS.toSeconds(listenProgressInMill)

        val isBookExits = libProgressBooksPref.contains(bookObjId)
        val bookProgress: BookProgress? = if (isBookExits) {
            val bookProgressString = libProgressBooksPref.getString(bookObjId, null) ?: ""
            val savedProgress = JsonUtils.fromJson(bookProgressString, BookProgress::class.java)

            when (progressType) {
                "Listened" -> {
                    //Update only listen progress
                    if (listenProgress >= (savedProgress?.listenProgress ?: -1.0f)) {
                        savedProgress?.listenProgress = listenProgress
                        savedProgress?.bookProgressType = progressType
                        savedProgress?.lastDuration = lastDurationSeconds
                    }

                    if (bookLastListenContentId.isNotEmpty()) {
                        savedProgress?.bookLastListenContentId = bookLastListenContentId
                    }
                }
                "Read" -> {
                    if (readProgress >= (savedProgress?.readProgress ?: -1.0f)) {
                        //Update only read progress
                        savedProgress?.readProgress = readProgress
                        savedProgress?.bookProgressType = progressType
                    }

                    if (bookLastReadContentId.isNotEmpty()) {
                        savedProgress?.bookLastReadContentId = bookLastReadContentId
                    }
                }
            }

            //Update book progress type
            savedProgress?.bookProgressType = if ((savedProgress?.readProgress ?: 0.0f) >
                (savedProgress?.listenProgress ?: 0.0f)
            ) {
                "Read"
            } else {
                "Listened"
            }
            // If the stored JSON does not parse, this is null, and the entry is removed below.
            savedProgress
        } else {
            BookProgress(
                bookObjId,
                readProgress,
                listenProgress,
                bookLastReadContentId,
                bookLastListenContentId,
                lastDurationSeconds,
                progressType
            )
        }

        //Update localPrefTimeInMill for local
        bookProgress?.localPrefTimeInMill =
            if (progressUpdateTime == 0L) Calendar.getInstance().timeInMillis else progressUpdateTime
        // An empty map keeps any previously saved track progress.
        if (tracksProgressMap.isNotEmpty()) {
            bookProgress?.tracksWithProgress = tracksProgressMap
        }

        // An entry is kept only while read or listen progress is 0 or more. Otherwise it is
        // removed.
        if ((bookProgress?.readProgress ?: -1.0f) >= 0
            || (bookProgress?.listenProgress ?: -1.0f) >= 0
        ) {
            PreferenceHelper.set(
                libProgressBooksPref, bookObjId, JsonUtils.toJson(bookProgress)
            )
        } else {
            removeBookFromProgressBooks(bookObjId)
        }
    }

}
