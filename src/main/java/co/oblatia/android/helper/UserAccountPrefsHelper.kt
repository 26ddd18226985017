/*
 * Keeps the app's signed-in account state and offline data in Android SharedPreferences, mostly as
 * JSON strings, behind one instance per process that getInstance creates. Each group of data has
 * its own preference file, opened once when the object is built. Readers parse the stored JSON on
 * each call and fall back to an empty list or map, zero, -1 or null when nothing is stored.
 * Writers usually read the whole value, change it and write it back. The UserAccount stored under
 * SESSION_ACC_MODEL is the hub: its email decides whether the progress, library and liked-card
 * methods act at all, and its library list is edited in place. clearSessionAndAccount wipes the
 * session-bound files on sign-out.
 */
package co.oblatia.android.helper

import android.content.Context
import android.content.SharedPreferences
import co.oblatia.android.helper.PreferenceHelper.get
import co.oblatia.android.helper.PreferenceHelper.set
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.BookProgress
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.model.ContentsProgress
import co.oblatia.android.model.ExperimentsItem
import co.oblatia.android.model.LibraryBookUpdates
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.model.PlayListProgress
import co.oblatia.android.model.Stats
import co.oblatia.android.model.UserAccount
import co.oblatia.android.model.UserProfileResult
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.FileUtils
import co.oblatia.android.utils.JsonUtils
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * The private constructor keeps the given context for the object's lifetime; the context is used
 * to open every preference file below and to build download file paths under filesDir.
 */
class UserAccountPrefsHelper private constructor(private var context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: UserAccountPrefsHelper? = null

        fun getInstance(context: Context): UserAccountPrefsHelper =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: UserAccountPrefsHelper(context).also { INSTANCE = it }
            }
    }
    /**
     * These strings serve as preference file names, as keys inside those files, or as both.
     * METRICS_PREF, PREF_EXPERIMENTS_INFO, HAPTIC_ENABLE and IS_NEW_LOGIN each name a file and
     * also the single key stored in it.
     */
    val USER_ACC_PREF_NAME = "account_prefs"
    val DOWNLOADED_BOOKS_PREF_NAME = "downloded_books"
    val DOWNLOADED_LISTS_PREF_NAME = "downloded_lists"
    val PREF_SIGNUP_SOURCE = "Signup_Source_Pref"
    val PREF_LIBRARY_BOOKS_PROGRESS = "lib_books_progress"
    val PREF_PLAY_LIST_PROGRESS = "play_list_progress"
    val PREF_LIKED_CARDS_IN_BOOKS = "cards_in_books"
    val PREF_LAST_VIEW_FOLLOWING_CARDS = "last_view_cards_id"
    val PREF_LAST_VIEW_FOLLOWING_CARDS_SIZE = "last_view_cards_size"
    val PREF_CARD_TOGGLE_LAST_SEEN = "toggle_last_seen_stand_alone"
    val PREF_USER_PLAY_LISTS = "user_play_lists"
    val SESSION_ACC_MODEL = "Account_Model_Pref"
    val SUBSCRIPTION_PAYMENT_EVENT = "subscription_payment_event"
    val LIBRARY_REQUEST_STATUS = "lib_request_status"
    val MARK_AS_FINISHED_STATE = "state_of_complete_incomplete"
    val PRIVATE_LIST_ALERT = "PRIVATE_LIST_ALERT"
    val LIKED_CARDS_BOOKS = "LIKED_CARDS_BOOKS"
    val USER_PLAY_LISTS = "USER_PLAY_LISTS"
    val PREF_COOKIES = "prefs_cookies"
    val COOKIES_KEY = "pref_cookies"
    val PREF_BUILD_INFO="pref_build_info"
    val PREF_EXPERIMENTS_INFO="AppExperiments_PrefHelper"
    val PREF_INTERNALE_UI_UPDATES="pref_internal_ui_update"
    val KEY_VERSION_NAME = "version_name"
    val KEY_VERSION_NO = "version_number"
    val TEMP_PROFILE_PREF = "temp_profile_pref"
    val TEMP_SEARCH_BOOK_LIST_PREF = "temp_search_book_list_pref"
    val INITIAL_APP_TIME = "initial_app_time"

    // KEYS
    val KEY_UPDATE_UI_SUBJECT_ID = "KEY_UPDATE_UI_SUBJECT_ID"

    /**
     * Property initialisers run top to bottom, so each name constant must be declared above the
     * field that opens its file. Moving a constant below its use would read it before it is
     * assigned.
     */
    private var accountPreference = PreferenceHelper.customPrefs(context, USER_ACC_PREF_NAME)
    private var downloadBooksPreference =
        PreferenceHelper.customPrefs(context, DOWNLOADED_BOOKS_PREF_NAME)
    private var downloadListsPreference =
        PreferenceHelper.customPrefs(context, DOWNLOADED_LISTS_PREF_NAME)
    private var libProgressBooksPref =
        PreferenceHelper.customPrefs(context, PREF_LIBRARY_BOOKS_PROGRESS)
    private var likedCardsInBooksPref =
        PreferenceHelper.customPrefs(context, PREF_LIKED_CARDS_IN_BOOKS)
    private var lastViewFollowingCardId =
        PreferenceHelper.customPrefs(context, PREF_LAST_VIEW_FOLLOWING_CARDS)
    private var lastViewFollowingCardSize =
        PreferenceHelper.customPrefs(context, PREF_LAST_VIEW_FOLLOWING_CARDS_SIZE)
    private var lastViewedBooksToggle =
        PreferenceHelper.customPrefs(context, PREF_CARD_TOGGLE_LAST_SEEN)
    private var userListsPref = PreferenceHelper.customPrefs(context, PREF_USER_PLAY_LISTS)
    private var playListProgressPref =
        PreferenceHelper.customPrefs(context, PREF_PLAY_LIST_PROGRESS)
    private var cookiesPref = PreferenceHelper.customPrefs(context, PREF_COOKIES)
    /**
     * Public, so callers outside this class can also read and write the build, experiments and
     * UI-update files directly.
     */
    var buildPreferences = PreferenceHelper.customPrefs(context, PREF_BUILD_INFO)
    var experimentsPreferences = PreferenceHelper.customPrefs(context, PREF_EXPERIMENTS_INFO)
    var internalUIUpdatePreferences = PreferenceHelper.customPrefs(context, PREF_INTERNALE_UI_UPDATES)
    /**
     * This opens the same file name as internalUIUpdatePreferences. Page counters, card timestamps
     * and KEY_UPDATE_UI_SUBJECT_ID therefore share one file, and clearTimeStamData and
     * clearSessionAndAccount wipe all three kinds of value together.
     */
    private var viewedPageUpdatePreferences = PreferenceHelper.customPrefs(context, PREF_INTERNALE_UI_UPDATES)

    /**
     * In-memory copy of the failed library requests. failedRequestsMapFromPrefs replaces it with
     * the stored map, updateLibraryRequestStatusPrefs reads and trims it, and
     * clearSessionAndAccount empties it. It is not written to disk by itself.
     */
    var failedBooksPrefsMap: HashMap<Long, LibraryBookUpdates> = HashMap()
    /*
    * Metrics preference to save metrics data locally.
    * */
    val METRICS_PREF = "metrics_activity"
    /**
     * Holds one JSON array of CardMetrics under the METRICS_PREF key. updateMetricsActivityPref
     * overwrites it, metricsActivityList reads it and clearMetricsActivityData empties the file.
     */
    private var metricsActivityPref = PreferenceHelper.customPrefs(context, METRICS_PREF)


    val PROFILE_ACC_PREF = "profile_prefs"
    val PROFILE_MODEL = "profile_model"
    val USER_STATS_PREF = "user_stats_prefs"
    val USER_STATS_MODEL = "user_stats_model"
    val SOCIAL_NOTIFICATIONS = "social_notifications"
    val CARD_TUTORIAL_COMPLETED = "card_tutorial_pref"
    val CARD_TUTORIAL_FIRST = "card_tutorial_first"
    val IS_NEW_LOGIN: String = "is_new_login"
    /**
     * The profile and stats files each hold one JSON object. clearSessionAndAccount clears both
     * files.
     */
    private var profilePreference = PreferenceHelper.customPrefs(context, PROFILE_ACC_PREF)
    private var userStatsPreference = PreferenceHelper.customPrefs(context, USER_STATS_PREF)
    /**
     * Despite its field name, this file holds the recent books list that booksList and
     * updateRecentBooksList read and write under TEMP_SEARCH_BOOK_LIST_PREF.
     */
    private var tempRecentlyProfilePreferences =
        PreferenceHelper.customPrefs(context, TEMP_PROFILE_PREF)
    private var socialNotificationPreference =
        PreferenceHelper.customPrefs(context, SOCIAL_NOTIFICATIONS)
    private var cardTutorialPreference = PreferenceHelper.customPrefs(context, CARD_TUTORIAL_COMPLETED)
    private var isNewLoginPreference = PreferenceHelper.customPrefs(context, IS_NEW_LOGIN)
    val FCM_TOKEN_PREFERENCE: String = "fcm_token_preference"
    val FCM_TOKEN_SEND: String = "fcm_token_send"
    val LAST_NOTIFICATIONS: String = "last_notifications"
    val LAST_LIKE_NOTIFICATION: String = "last_like_notification"
    val LAST_FOLLOW_NOTIFICATION: String = "last_follow_notification"
    val INSTALLATION_DATE_KEY: String = "INSTALLATION_DATE_KEY"
    /**
     * Holds last-notification timestamps keyed by a caller-supplied type string, such as
     * LAST_LIKE_NOTIFICATION and LAST_FOLLOW_NOTIFICATION.
     */
    private var lastTimeMillis = PreferenceHelper.customPrefs(context,LAST_NOTIFICATIONS)
    private var firebaseTokenPreference =
        PreferenceHelper.customPrefs(context, FCM_TOKEN_PREFERENCE)
    /**
     * 14 days is 1,209,600,000 ms. This is the wait after the first recorded open before the offer
     * may show.
     */
    val MILLIS_IN_DAY_SHOW_OFFER = TimeUnit.DAYS.toMillis(14)
    /**
     * 30 days is 2,592,000,000 ms. This is how long the offer stays showable once the 14-day wait
     * has passed.
     */
    val MILLIS_IN_DAY_SHOW_OFFER_VALID = TimeUnit.DAYS.toMillis(30)

    /**
     * Holds INSTALLATION_DATE_KEY. That value is written the first time isShowOfferMiniNag or
     * showOfferValidDate runs, not at install, so the offer clock starts at that first call.
     */
    private var initialappOpenTime =  PreferenceHelper.customPrefs(context, INITIAL_APP_TIME)

    /**
     * The first call stores the current time and returns false. Later calls are true while now
     * lies in the window from start + 14 days up to, but not including, start + 44 days. For
     * example, with start S, now = S + 20 days gives true; now = S + 10 days fails the first test;
     * now = S + 44 days makes the second sum zero, so the result is false.
     */
    fun isShowOfferMiniNag() : Boolean{
        val initialInstalled = initialappOpenTime.getLong(INSTALLATION_DATE_KEY, -1L)
            if (initialInstalled == -1L) {
                PreferenceHelper.set(initialappOpenTime,
                    INSTALLATION_DATE_KEY,
                    System.currentTimeMillis()
                )
                return false
            } else {
                return System.currentTimeMillis() - MILLIS_IN_DAY_SHOW_OFFER >= initialInstalled &&
                        (initialInstalled + MILLIS_IN_DAY_SHOW_OFFER + MILLIS_IN_DAY_SHOW_OFFER_VALID - System.currentTimeMillis() > 0)
            }
    }
    /**
     * Property form for Kotlin callers. The JvmName gives its getter a distinct JVM name, because
     * the default getter name would clash with the isShowOfferMiniNag() function.
     */
    @get:JvmName("isShowOfferMiniNagValue") val isShowOfferMiniNag: Boolean get() = isShowOfferMiniNag()

    /**
     * Returns the milliseconds left until the offer window closes, which is start + 44 days − now.
     * On the first call it records now as the start and returns about 3,801,600,000 ms. The result
     * turns negative once the window has closed; it is a duration, not a date.
     */
    fun showOfferValidDate() : Long{
        val initialInstalled = initialappOpenTime.getLong(INSTALLATION_DATE_KEY, -1L)
        return if (initialInstalled == -1L) {
            val instalDateMillis = System.currentTimeMillis()
            PreferenceHelper.set(initialappOpenTime,
                INSTALLATION_DATE_KEY,
                instalDateMillis
            )
            instalDateMillis + (MILLIS_IN_DAY_SHOW_OFFER + MILLIS_IN_DAY_SHOW_OFFER_VALID) - System.currentTimeMillis()
        } else {
            initialInstalled + (MILLIS_IN_DAY_SHOW_OFFER + MILLIS_IN_DAY_SHOW_OFFER_VALID) - System.currentTimeMillis()
        }
    }
    val HAPTIC_ENABLE: String = "haptic_enable"
    /**
     * A separate file whose single key has the same name as the file.
     */
    private var hapticpref = PreferenceHelper.customPrefs(context, HAPTIC_ENABLE)

    fun updatehaticpref(boolean: Boolean){
        PreferenceHelper.set(hapticpref,HAPTIC_ENABLE,boolean)
    }

    fun gethapticpref():Boolean{
        // Haptics count as off until updatehaticpref has stored a value.
        return hapticpref.getBoolean(HAPTIC_ENABLE, false)
    }


    /**
     * Update metrics preference with current list, I am converting cardMetrics model into Json and
     * saving locally in preference.
     * @param cardMetrics
     * */
    fun updateMetricsActivityPref(cardMetrics: List<CardMetrics>) {
        // A null serialisation result is stored as an empty string, which metricsActivityList
        // treats as no metrics.
        val cardJson = JsonUtils.toJson(cardMetrics) ?: ""
        PreferenceHelper.set(metricsActivityPref, METRICS_PREF, cardJson)
    }

    fun updateFcmToken(token: String) {
        // The token is stored under the FCM_TOKEN_SEND key inside the FCM_TOKEN_PREFERENCE file;
        // fcmToken reads the same key.
        PreferenceHelper.set(firebaseTokenPreference, FCM_TOKEN_SEND, token)
    }


// Reads and writes cached values in shared preferences: the FCM token, login and tutorial flags,
// the recent books list, social notifications, last-sync timestamps, the account, profile and stats.
    // Reads as an empty string until a token is stored.
    val fcmToken: String
        get() = firebaseTokenPreference.get<String>(FCM_TOKEN_SEND) ?: ""

    /**
     * False until updateCardTutorialPref stores a value, and it stays set across
     * clearSessionAndAccount because that method never clears cardTutorialPreference.
     */
    val cardTutorialPrefFirst: Boolean
        get() = cardTutorialPreference.get<Boolean>(CARD_TUTORIAL_FIRST) ?: false
    /**
     * The JvmName avoids a JVM clash with the getter generated for the cardTutorialPrefFirst
     * property.
     */
    @JvmName("cardTutorialPrefFirstFun") fun getCardTutorialPrefFirst(): Boolean = cardTutorialPrefFirst

    fun updateCardTutorialPref(value: Boolean) {
        cardTutorialPreference.set(CARD_TUTORIAL_FIRST, value)
    }

    /**
     * False until set. clearSessionAndAccount clears this file, so the flag reads false again
     * after sign-out.
     */
    fun getIsNewLogin(): Boolean {
        return isNewLoginPreference.get<Boolean>(IS_NEW_LOGIN) ?: false
    }
    val isNewLogin: Boolean get() = getIsNewLogin()

    fun updateIsNewLogin(value: Boolean) {
        isNewLoginPreference.set(IS_NEW_LOGIN, value)
    }

    /**
     * Returns a new empty list when nothing is stored. Otherwise it parses the JSON array afresh
     * on every access, so changes to the returned list are not saved until updateRecentBooksList
     * is called.
     */
    val booksList: ArrayList<UserProfileResult> get() {
        val jsonString = tempRecentlyProfilePreferences.get<String>(TEMP_SEARCH_BOOK_LIST_PREF) ?: ""
        if (jsonString.isEmpty()) {
            return ArrayList()
        }
        // The anonymous TypeToken subclass keeps the element type at runtime, so Gson builds
        // UserProfileResult objects instead of generic maps.
        val type: Type = object : TypeToken<List<UserProfileResult>>() {}.type
        return JsonUtils.defaultGson.fromJson(jsonString, type)
    }

    fun updateRecentBooksList(list: ArrayList<UserProfileResult>) {
        // Replaces the whole stored list; no merging with the earlier value takes place.
        tempRecentlyProfilePreferences.set(TEMP_SEARCH_BOOK_LIST_PREF, JsonUtils.toJson(list))
    }

    fun updateNotifications(key: String, data: Boolean?) {
        socialNotificationPreference.set(key, data)
    }

    /**
     * Any key that has never been set reads as false.
     */
    fun getNotifications(key: String): Boolean {
        return socialNotificationPreference.get<Boolean>(key) ?: false
    }

    fun updateLastTimeMillies(type: String, millis: Long) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getLastTimeMillis call straight after sees the new value.
        lastTimeMillis.edit().putLong(type, millis).apply()
    }

    /**
     * Returns -1 both for a missing key and for a stored -1. clearSessionAndAccount stores -1 for
     * the like and follow keys, so callers see the same value either way.
     */
    fun getLastTimeMillis(type: String): Long {
        return if (lastTimeMillis.contains(type)) {
            lastTimeMillis.getLong(type, -1)
        } else -1
    }

    /**
     * Read-modify-write of the stored account JSON. Nothing happens when no account is stored;
     * otherwise only firebaseId changes, and the other fields round-trip through JSON.
     */
    fun updateFirebaseIdLocal(firebaseId: String) {
        val accountJson = accountPreference.get<String>(SESSION_ACC_MODEL) ?: ""
        if (accountJson.isEmpty().not()) {
            val response = JsonUtils.fromJson<UserAccount?>(accountJson, UserAccount::class.java)

            if (response != null) {
                response.firebaseId = firebaseId
            }
            accountPreference[SESSION_ACC_MODEL] = JsonUtils.toJson(response).orEmpty()
        }

    }

    /**
     * Returns the raw JSON map of finished books (bookObjId to true) from the account file, or an
     * empty string when none is stored.
     */
    fun getAccountPreference(): String {
        return accountPreference.get<String>(MARK_AS_FINISHED_STATE) ?: ""
    }

    /**
     * Null input is ignored. The subject is pushed to SessionManagerHelper's instance before the
     * JSON is saved, so the in-memory session and the stored account are updated together.
     */
    fun updateUserAccountInPrefs(response: UserAccount?) {
        if (response == null) {
            return
        }
        SessionManagerHelper.getInstance().subject = response.subject
        val accountJson = JsonUtils.toJson(response)
        accountPreference[SESSION_ACC_MODEL] = accountJson.orEmpty()
    }

    /**
     * Null input leaves the stored profile unchanged; clearing the profile happens only through
     * clearSessionAndAccount.
     */
    fun updateProfileDataInPrefs(response: profileDataPref?) {
        if (response == null) {
            return
        }
        val profileJson = JsonUtils.toJson(response)
        profilePreference[PROFILE_MODEL] = profileJson.orEmpty()
    }

    /**
     * A missing profile becomes an empty string, which is handed to fromJson; callers must handle
     * a null result.
     */
    fun getProfileDataInPref(): profileDataPref? {
        val profileJson = profilePreference.get<String>(PROFILE_MODEL) ?: ""
        return JsonUtils.fromJson(profileJson, profileDataPref::class.java)
    }
    /**
     * The JvmName avoids a JVM clash with the getProfileDataInPref() function.
     */
    @get:JvmName("profileDataInPrefValue") val profileDataInPref: profileDataPref? get() = getProfileDataInPref()

    /**
     * Overwrites the stored stats with a full JSON copy, or with an empty string if serialisation
     * returns null.
     */
    fun updateUserStatsDataInPrefs(stats: Stats) {
        val userStatsJson = JsonUtils.toJson(stats)
        userStatsPreference[USER_STATS_MODEL] = userStatsJson.orEmpty()
    }

    fun getUserStatsDataInPref(): Stats? {
        val profileJson = userStatsPreference.get<String>(USER_STATS_MODEL) ?: ""
        return JsonUtils.fromJson(profileJson, Stats::class.java)
    }
    @get:JvmName("userStatsDataInPrefValue") val userStatsDataInPref: Stats? get() = getUserStatsDataInPref()

    fun updateUIUpdatePrefForSubjectId(shouldClearCache: Boolean) {
        // The flag lives in the file shared with page counters and card timestamps, so
        // clearTimeStamData also resets it.
        internalUIUpdatePreferences.set(KEY_UPDATE_UI_SUBJECT_ID, shouldClearCache)
    }

// Reads and writes account, profile, subscription payment and library request values
// in the shared preferences.
    fun getEmailFromAccount(): String {

        val accStr = accountPreference.get<String>(
            SESSION_ACC_MODEL
        )

        // The let block only turns a missing entry into an empty string; it is equivalent to
        // accStr ?: "".
        val accJson = "".let {
            if (accStr is String) {
                accStr
            } else {
                it
            }
        }

        // an empty entry means no account is stored
        val userAccount = if (accJson.isNotEmpty()) {
            JsonUtils.fromJson<UserAccount>(accJson, UserAccount::class.java)
        } else {
            null
        }
       return userAccount?.email?:""
    }
    /**
     * The JvmName avoids a JVM clash with the getEmailFromAccount() function.
     */
    @get:JvmName("emailFromAccountValue") val emailFromAccount: String get() = getEmailFromAccount()

    /**
     * Returns an empty string when no account is stored or the stored account has no firebaseId.
     */
    fun getFirebaseId(): String {

        val accStr = accountPreference.get<String>(
            SESSION_ACC_MODEL
        )

        val accJson = "".let {
            if (accStr is String) {
                accStr
            } else {
                it
            }
        }

        val userAccount = if (accJson.isNotEmpty()) {
            JsonUtils.fromJson<UserAccount>(accJson, UserAccount::class.java)
        } else {
            null
        }
        return userAccount?.firebaseId?:""
    }


    /**
     * Reads the id from the stored account, while getLoginId reads login_id from the stored
     * profile. The two come from different files and can differ, for example after
     * updateProfileDataInPrefs with a different login_id. Returns 0 when no account is stored.
     */
    val loginIdSignUp: Long get() {

        val accStr = accountPreference.get<String>(
            SESSION_ACC_MODEL
        )

        val accJson = "".let {
            if (accStr is String) {
                accStr
            } else {
                it
            }
        }

        val userAccount = if (accJson.isNotEmpty()) {
            JsonUtils.fromJson<UserAccount>(accJson, UserAccount::class.java)
        } else {
            null
        }
        return userAccount?.id?:0L
    }
    /**
     * Returns 0 when no profile is stored or the profile has no login_id.
     */
    fun getLoginId(): Long {

        val accStr = profilePreference.get<String>(
            PROFILE_MODEL
        )

        val profileJson = "".let {
            if (accStr is String) {
                accStr
            } else {
                it
            }
        }

        val profilePref = if (profileJson.isNotEmpty()) {
            JsonUtils.fromJson<profileDataPref>(profileJson, profileDataPref::class.java)
        } else {
            null
        }
        return profilePref?.login_id?:0L
    }
    /**
     * The JvmName avoids a JVM clash with the getLoginId() function.
     */
    @get:JvmName("loginIdValue") val loginId: Long get() = getLoginId()

    /**
     * False until updateSubscriptionPaymentPrefs has stored a value. clearSessionAndAccount does
     * not reset this key.
     */
    val isSubscriptionPaymentEventDone: Boolean get() {
        return accountPreference.get<Boolean>(
            SUBSCRIPTION_PAYMENT_EVENT
        ) ?: false
    }

    fun updateSubscriptionPaymentPrefs(isDone: Boolean) {
        accountPreference[SUBSCRIPTION_PAYMENT_EVENT] = isDone
    }

    /**
     * A missing entry is passed to fromJson as an empty string, so the result is whatever fromJson
     * gives for empty input; callers must handle null.
     */
    fun getUserAccount() : UserAccount? {
        val accStr = accountPreference.get<String>(
            SESSION_ACC_MODEL
        )

        return "".let {
            JsonUtils.fromJson<UserAccount>(
                if (accStr is String) {
                    accStr
                } else {
                    it
                }, UserAccount::class.java
            )
        }
    }
    @get:JvmName("userAccountValue") val userAccount: UserAccount? get() = getUserAccount()

    /**
     * The stored map goes from book id to LibraryBookUpdates. On success the book is dropped from
     * both the stored map and failedBooksPrefsMap. On failure, the stored map changes only if
     * failedBooksPrefsMap already holds that book. Example: memory holds book 42, and a call (42,
     * false, true) sets isActive true, stamps the current time and writes that entry under 42. The
     * same call for book 7, which is not in memory, just rewrites the map unchanged.
     */
    fun updateLibraryRequestStatusPrefs(bookId: Long, isSuccess: Boolean, isAddedRequest: Boolean) {
        val oldMapString = accountPreference.get<String>(
            LIBRARY_REQUEST_STATUS
        )

        // The Long keys are written as JSON object keys in text form and parsed back to Long
        // through this TypeToken.
        val type = object : TypeToken<HashMap<Long, LibraryBookUpdates>>() {}.type

        val oldMap = JsonUtils.defaultGson.fromJson<HashMap<Long, LibraryBookUpdates?>>(
            "".let {
                if (oldMapString is String) {
                    oldMapString
                } else {
                    it
                }
            }, type
        ) ?: HashMap()

        // update local copy hash map
        if (isSuccess) {
            if (oldMap.containsKey(bookId))
                oldMap.remove(bookId)

            if (failedBooksPrefsMap.containsKey(bookId))
                failedBooksPrefsMap.remove(bookId)
        } else {
            if (failedBooksPrefsMap.containsKey(bookId) && failedBooksPrefsMap[bookId] != null) {

                // This is the very object held in failedBooksPrefsMap, so the isActive and time
                // changes below are visible in memory as well as in the stored map.
                val bookData = failedBooksPrefsMap[bookId]

                bookData?.isActive = isAddedRequest
                bookData?.localPrefTimeInMill = Calendar.getInstance().timeInMillis

                oldMap[bookId] = bookData
            }
        }

        // The whole map is rewritten even when nothing changed, which can turn a missing entry
        // into an empty JSON object.
        val json = JsonUtils.defaultGson.toJson(oldMap) ?: ""
        accountPreference[LIBRARY_REQUEST_STATUS] = json
    }

    /**
     * Each access parses the stored map afresh and replaces failedBooksPrefsMap with it. The
     * returned map is that same instance, so a caller's edits to it change the in-memory map that
     * updateLibraryRequestStatusPrefs reads.
     */
    val failedRequestsMapFromPrefs: HashMap<Long, LibraryBookUpdates> get() {

        val oldMapString = accountPreference.get<String>(
            LIBRARY_REQUEST_STATUS
        )

        val type = object : TypeToken<HashMap<Long, LibraryBookUpdates>>() {}.type

        val oldMap = JsonUtils.defaultGson.fromJson<HashMap<Long, LibraryBookUpdates>>(
            "".let {
                if (oldMapString is String) {
                    oldMapString
                } else {
                    it
                }
            }, type
        ) ?: HashMap()

        failedBooksPrefsMap = oldMap

        return failedBooksPrefsMap
    }

    /**
     * Returns early for a null item or when no email is stored. Adding appends without checking
     * for an existing entry, so the same book can appear twice. Removing drops every entry with
     * the same bookId. Example: library [1, 2, 1]; removing book 1 leaves [2].
     */
    fun updateLibBookToUserAccPrefs(bookItem: BooksItem?, toBeAdded: Boolean) {
        bookItem ?: return
        if (getEmailFromAccount().isEmpty()) return

        val accStr = accountPreference.get<String>(
            SESSION_ACC_MODEL
        )

        val userAccount = "".let {
            JsonUtils.fromJson<UserAccount>(
                if (accStr is String) {
                    accStr
                } else {
                    it
                }, UserAccount::class.java
            )
        }

        // A missing library starts from an empty list; the mutable copy below is then assigned
        // back to the account.
        val nowLibraryList = userAccount?.library ?: arrayListOf()

        val updateList = nowLibraryList.toMutableList()

        if (toBeAdded)
            updateList.add(bookItem)
        else
            updateList.removeAll { it.bookId == bookItem.bookId }

        userAccount?.library = updateList

        val accJsonStr = JsonUtils.toJson(userAccount) ?: ""

        // The whole account JSON is rewritten with the new library; the other account fields
        // round-trip unchanged.
        accountPreference[SESSION_ACC_MODEL] = accJsonStr
    }

    fun updateSignupSource(source: String) {
        // signupSource falls back to "Email" when nothing has been stored, matching
        // SIGNUP_SOURCE.EMAIL.
        accountPreference[PREF_SIGNUP_SOURCE] = source
    }

    /**
     * Writes a fixed version name and number into the build file; versionNoFromPrefs returns that
     * number afterwards.
     */
    fun updateBuildVersionInfo() {
        buildPreferences.set(KEY_VERSION_NAME,"v2.7.1");
        buildPreferences.set(KEY_VERSION_NO, 75)
    }

    /**
     * The input is copied into a fresh HashMap before serialising. Only an empty JSON result skips
     * the write; an empty map serialises to "{}" and is stored.
     */
    fun updateExperimentsPrefsInfo(experimentsMap: HashMap<String, ExperimentsItem>) {
        val expermients = HashMap<String, ExperimentsItem>()
        expermients.putAll(experimentsMap)
        val json = JsonUtils.defaultGson.toJson(expermients) ?: ""
        if (json.isNotEmpty()) {
            experimentsPreferences[PREF_EXPERIMENTS_INFO] = json
        }
    }

    /**
     * Returns the raw experiments JSON, or an empty string before updateExperimentsPrefsInfo has
     * stored any.
     */
    val experimentsPrefsInfo: String get() {
        return experimentsPreferences.get<String>(PREF_EXPERIMENTS_INFO) ?: ""
    }


    val versionNoFromPrefs: Int get() {
        // Returns -1 until updateBuildVersionInfo has stored a number.
        return  buildPreferences.get<Int>(KEY_VERSION_NO) ?: -1
    }


    /**
     * Returns a new empty list when no account is stored, the JSON does not parse, or the account
     * has no library.
     */
    fun getLibraryBooksList(): List<BooksItem> {
        val json = accountPreference.get<String>(SESSION_ACC_MODEL) ?: ""
        if (json.isNotEmpty()) {
            val sessionAccountsModel = JsonUtils.fromJson(json, UserAccount::class.java) as UserAccount?
            if (sessionAccountsModel != null) {
                return sessionAccountsModel.library ?: ArrayList()
            }
        }
        return ArrayList()

    }
    /**
     * The JvmName avoids a JVM clash with the getLibraryBooksList() function.
     */
    @get:JvmName("libraryBooksListValue") val libraryBooksList: List<BooksItem> get() = getLibraryBooksList()

    /**
     * Always returns a mutable list. An empty stored list, a missing entry or a null parse each
     * produce a new empty ArrayList, so callers can add to the result and pass it back to
     * updateMetricsActivityPref.
     */
    val metricsActivityList: MutableList<CardMetrics> get() {

        val metricsActivityListJson = metricsActivityPref.get<String>(METRICS_PREF) ?: ""

        if (metricsActivityListJson.isNotEmpty()) {
            val type = object : TypeToken<MutableList<CardMetrics>>() {}.type
            val listCardsMetrics: MutableList<CardMetrics> =
                JsonUtils.defaultGson.fromJson(metricsActivityListJson, type) ?: ArrayList()
            if (listCardsMetrics.size > 0)
                return listCardsMetrics
            else
                return ArrayList()
        }
        return ArrayList()
    }


    // Falls back to an empty item when the book isn't in the stored library.
    fun getLibraryBookItem(bookId: Long): BooksItem {
        // Parses the full account JSON on each call and returns the first library entry whose
        // bookId matches.
        val json = accountPreference.get<String>(SESSION_ACC_MODEL) ?: ""
        if (json.isNotEmpty()) {
            val sessionAccountsModel = JsonUtils.fromJson(json, UserAccount::class.java) as UserAccount?
            if(sessionAccountsModel!=null && !sessionAccountsModel.library.isNullOrEmpty()){
                for (book in sessionAccountsModel.library!!) {
                  if (book.bookId == bookId) {
                      return book
                  }
                }
            }
        }
        return BooksItem()
    }

    /**
     * Replaces the whole library inside the stored account; if no account JSON is stored, the call
     * changes nothing.
     */
    fun updateLibraryBooksList(library: List<BooksItem>) {
        val json = accountPreference.get<String>(SESSION_ACC_MODEL) ?: ""
        if (json.isNotEmpty()) {
            val sessionAccountsModel = JsonUtils.fromJson(json, UserAccount::class.java) as UserAccount?
            sessionAccountsModel?.library = library
            val jsonAccountsModel = JsonUtils.toJson(sessionAccountsModel) ?: ""
            accountPreference[SESSION_ACC_MODEL] = jsonAccountsModel
        }
    }
    /**
     * The default "Email" matches SIGNUP_SOURCE.EMAIL.value.
     */
    val signupSource: String get() {
        return accountPreference.get<String>(PREF_SIGNUP_SOURCE) ?: "Email"
    }

    /**
     * A missing key gives a null string, and a null or empty parse result falls back to an empty
     * map, so callers always get a mutable map.
     */
    val cookiesFromPrefs: HashMap<String, String> get() {
        val cookiesJson = cookiesPref.getString(COOKIES_KEY, null)
        val type: Type = object : TypeToken<HashMap<String, String>>() {}.type
        val cookiesFromPrefs: HashMap<String, String> =
            JsonUtils.defaultGson.fromJson(cookiesJson, type) ?: HashMap()
        return cookiesFromPrefs
    }

    /**
     * An empty JSON result skips the write; an empty map serialises to "{}" and replaces the
     * stored cookies.
     */
    fun updateCookiesToPrefs(cookieSet: HashMap<String, String>) {
        val json = JsonUtils.defaultGson.toJson(cookieSet) ?: ""
        if (json.isNotEmpty()) {
            cookiesPref[COOKIES_KEY] = json
        }
    }

    /**
     * Page counts and card timestamps share the viewedPageUpdatePreferences file and one key
     * space, so the same key used by both setters overwrites the other's value.
     */
    fun setViewedPageForKey(key: String, i: Int) {
        viewedPageUpdatePreferences.set(key,i)
    }

    /**
     * Unknown keys read as page 0.
     */
    fun getViewedPageForKey(key: String): Int {
        return viewedPageUpdatePreferences.get<Int>(key) ?: 0
    }



    /**
     * Despite the name, the value is an Int passed in by the caller; getTimeStampForCard reads it
     * back with getInt.
     */
    fun setTimeStampForCard(key: String, i: Int) {
      viewedPageUpdatePreferences.set(key,i)
    }

    /**
     * Unknown keys read as -1, unlike getViewedPageForKey, which defaults to 0.
     */
    fun getTimeStampForCard(key: String) = viewedPageUpdatePreferences.getInt(key, -1)
    /**
     * Clears the whole shared file, including page counts and the KEY_UPDATE_UI_SUBJECT_ID flag,
     * not only card timestamps.
     */
    fun clearTimeStamData() = viewedPageUpdatePreferences.edit().clear().apply()

    /**
     * Resets session-bound data on sign-out, both on disk and in memory (failedBooksPrefsMap and
     * SessionManagerHelper's cookies). Downloads, build and experiments info, metrics, the card
     * tutorial flag, haptics, the FCM token, the offer start time, the recent books list and the
     * stand-alone toggles are left untouched.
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

        // These run after lastTimeMillis has been cleared, so the like and follow keys exist again
        // with -1, the same value getLastTimeMillis returns for a missing key.
        PreferenceHelper.set(lastTimeMillis, LAST_LIKE_NOTIFICATION, -1L)
        PreferenceHelper.set(lastTimeMillis, LAST_FOLLOW_NOTIFICATION, -1L)
    }

    /**
     * Keyed by objectId. The book's downloaded file is expected at filesDir/objectId, the path
     * that removeBookFromDownloads and removePlayListFromDownloads delete.
     */
    fun addBookToDownloads(currentTrack: BooksItem?): Boolean {
        if (currentTrack == null)
            return false

        val book = JsonUtils.toJson(currentTrack)
        PreferenceHelper.set(
            downloadBooksPreference, currentTrack.objectId, book
        )
        return true
    }

    /**
     * A list id of 0 or a null list is ignored. Lists are keyed by the id in text form, which
     * isBookIsInAnyDownloadedPlayList relies on when it parses keys back to Long.
     */
    fun addPlayListToDownloads(listId: Long, currentTrack: PlayListInfoItem?) {
        if (listId == 0L)
            return

        if (currentTrack == null)
            return

        val playList = JsonUtils.toJson(currentTrack)
        PreferenceHelper.set(
            downloadListsPreference, listId.toString(), playList
        )
    }

    /**
     * If the list is not yet downloaded, it only saves playList (nothing when that is null) and
     * returns without adding titleInfo. Otherwise it merges: the existing titles are copied and
     * titleInfo is appended unless its objectId is already there. Example: titles [A, B]; adding C
     * gives [A, B, C] and bookCount 3, while adding B again keeps [A, B] and bookCount 2.
     */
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
                    it.forEach { title ->
                        if (title.objectId == titleInfo.objectId) {
                            isAlreadyExits = true
                        }
                    }
                    if (!isAlreadyExits) {
                        listTitle.add(titleInfo)
                    }
                    currentPlayList?.listOfTitlesInfo = listTitle
                }
            } else {
                listTitle.add(titleInfo)
                currentPlayList.listOfTitlesInfo = listTitle
            }
            // With fromUpdate and a playList, the passed list replaces the stored one and its own
            // bookCount is kept. Otherwise bookCount is recomputed from the merged titles.
            if (fromUpdate && playList != null) {
                currentPlayList = playList
            } else {
                currentPlayList.bookCount = currentPlayList.listOfTitlesInfo?.size ?: 0
            }
            // Needed because the replacement above would otherwise drop the merged titles in
            // favour of playList's own list.
            currentPlayList.listOfTitlesInfo = listTitle

            PreferenceHelper.set(
                downloadListsPreference, listId.toString(), JsonUtils.toJson(currentPlayList)
            )
        }
    }

    /**
     * Removes the first title whose bookId matches; note that addTitleToDownloadedList matches on
     * objectId instead. bookCount is not recomputed here. Nothing is written when the list is not
     * downloaded, because the title list is then empty and playList is never used.
     */
    fun removeTitleFromDownloadedList(listId: Long, bookId: Long, playList: PlayListInfoItem? = null) {
        if (listId == 0L)
            return

        if (bookId == 0L)
            return

        var currentPlayList = getPlayListFromDownloads(listId)
        val listTitle = mutableListOf<ListTitleInfo>()
        listTitle.addAll(currentPlayList?.listOfTitlesInfo ?: listTitle)
        if (listTitle.isNotEmpty()) {
            val iterator = listTitle.iterator()
            while (iterator.hasNext()) {
                val title = iterator.next()
                if (title.bookId == bookId) {
                    iterator.remove()
                    break
                }
            }
            // A passed playList replaces the stored one only when there were titles to search, and
            // it takes the trimmed title list.
            currentPlayList = playList ?: currentPlayList
            currentPlayList?.listOfTitlesInfo = listTitle
        }

        currentPlayList?.let {
            PreferenceHelper.set(
                downloadListsPreference, listId.toString(), JsonUtils.toJson(it)
            )
        }
    }

    /**
     * Returns null when the id is not downloaded or its stored string is empty.
     */
    fun getPlayListFromDownloads(listId: Long): PlayListInfoItem? {
        if (!downloadListsPreference.contains(listId.toString())) {
            return null
        }

        val playListString = downloadListsPreference.getString(listId.toString(), "") ?: ""
        return if (playListString.isNotEmpty()) {
            val type1: Type = object : TypeToken<PlayListInfoItem>() {}.type
            JsonUtils.defaultGson.fromJson(playListString, type1)
        } else
            null
    }

    fun isListIsInDownloads(listId: Long) = downloadListsPreference.contains(listId.toString())

    /**
     * Returns false when the list is not downloaded. With listOnly true, each object id in
     * playlist also has its file under filesDir and its book download entry removed; with false,
     * only the list entry goes.
     */
    fun removePlayListFromDownloads(
        listId: Long, playlist: List<String>, listOnly: Boolean = false
    ): Boolean {
        if (!isListIsInDownloads(listId)) {
            return false
        }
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

    /**
     * Parses every downloaded list on each call and returns the first list id whose bookObjectIds
     * contains the object id, or 0 when none does. Converting keys with toLong works because
     * addPlayListToDownloads stores ids in text form.
     */
    fun isBookIsInAnyDownloadedPlayList(bookObjId: String): Long {
        val downloadLists = downloadListsPreference.all
        val allKeys = downloadLists.keys
        for (key in allKeys) {
            val listOfBook = getPlayListFromDownloads(key.toLong())
            listOfBook?.bookObjectIds?.forEach { objId ->
                if (objId == bookObjId) {
                    return key.toLong()
                }
            }
        }
        return 0L
    }

    fun isBookInDownloads(bookObjId: String): Boolean {
        return downloadBooksPreference.contains(bookObjId)
    }

    /**
     * Parses the whole stored account on each call; with no account or no library, the result is
     * false.
     */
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

    /**
     * Deletes the file first, then the entry. commit() writes synchronously and returns its
     * success, unlike the apply() calls used elsewhere in this class.
     */
    fun removeBookFromDownloads(bookObjId: String): Boolean {
        if (!isBookInDownloads(bookObjId)) {
            return false
        }
        val filePath: String = context.filesDir.absolutePath + File.separator + bookObjId
        FileUtils.deleteFile(filePath)
        return downloadBooksPreference.edit().remove(bookObjId).commit()
    }

    /**
     * Returns null when the object id is absent; a stored string that fails to parse also reaches
     * the caller as whatever fromJson returns.
     */
    fun getDownloadedBook(bookObjId: String): BooksItem? {
        return if (downloadBooksPreference.contains(bookObjId)) {
            val bookString = downloadBooksPreference.getString(bookObjId, null) ?: ""
            JsonUtils.fromJson(bookString, BooksItem::class.java)
        } else {
            null
        }
    }

    /**
     * Does nothing without a stored email. A progress of -1 means no value. For an existing entry,
     * "Listened" raises listenProgress only when the new value is not lower, and "Read" does the
     * same for readProgress. Content ids update whenever they are non-empty. Example: saved listen
     * 0.4 and a call with 0.3 keeps 0.4 but still takes the new content id. Other progressType
     * values change only the timestamp and tracks.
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
        // toSeconds truncates, so 90,500 ms becomes 90 s.
        val lastDurationSeconds =
            TimeUnit.MILLISECONDS.toSeconds(listenProgressInMill)

        val isBookExits = libProgressBooksPref.contains(bookObjId)
        val bookProgress: BookProgress? = if (isBookExits) {
            val bookProgressString = libProgressBooksPref.getString(bookObjId, null) ?: ""
            val savedProgress = JsonUtils.fromJson<BookProgress?>(bookProgressString, BookProgress::class.java)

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
            savedProgress
        } else {
            // A new entry takes both progress values as given, so a listen-only call stores
            // readProgress -1.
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
        // An empty tracks map keeps the saved per-track progress instead of wiping it.
        if (tracksProgressMap.isNotEmpty()) {
            bookProgress?.tracksWithProgress = tracksProgressMap
        }

        // The entry is kept only if at least one progress value is 0 or more; otherwise it is
        // deleted, so an entry with both values at -1 is never stored.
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
        if (getEmailFromAccount().isEmpty()) return
        val userProgressData: BookProgress?
        val second = TimeUnit.MILLISECONDS.toSeconds(timeInMillis)


        if (libProgressBooksPref.contains(bookObjId)) {
            userProgressData = JsonUtils.fromJson(
                libProgressBooksPref.getString(bookObjId, null) ?: "",
                BookProgress::class.java
            )
            // Progress never goes down: a lower readProgress keeps the saved value, but the type
            // below is still recomputed.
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
            // A localPrefTimeInMill of 0 means now; any other value, such as a server time, is
            // stored as given.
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


        // Both values below 0 means no progress at all, so the entry is removed instead of
        // written.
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

    /**
     * Mirror of updateProgressForBookRead for the listen fields. For an existing entry,
     * lastDuration is refreshed only when listenProgress is not lower than the saved value.
     */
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
            // Example: saved 0.6 and new 0.55 keep 0.6 and the old lastDuration; new 0.7 stores
            // 0.7, progressType and the new seconds.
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
     * Despite the name, returns only whether progress is stored for the object id.
     */
    fun getProgressBooksPreference(bookObjId: String): Boolean {
        return libProgressBooksPref.contains(bookObjId)
    }

    /**
     * Returns the raw BookProgress JSON, or an empty string when none is stored.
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

    /**
     * Returns null when no entry exists or the stored string is empty.
     */
    fun getProgressForPlayList(id: Long): PlayListProgress? {
        if (playListProgressPref.contains(id.toString())) {
            val progress = playListProgressPref.getString(
                id.toString(),
                null
            ) ?: ""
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

    /**
     * Called only when a list is unmarked as finished.
     */
    private fun removeProgressForList(id: Long) {
        if (playListProgressPref.contains(id.toString())) {
            playListProgressPref.edit().remove(id.toString()).apply()
        }
    }


    /**
     * Only the presence of the key counts; the stored Boolean is never read, so unmarking must
     * remove the key instead of storing false.
     */
    fun isBookMarkedAsFinished(bookObjId: String): Boolean {
        val json = accountPreference.getString(MARK_AS_FINISHED_STATE, null) ?: ""
        val type: Type = object : TypeToken<HashMap<String, Boolean>>() {}.type
        val map = JsonUtils.defaultGson.fromJson<HashMap<String, Boolean>>(json, type)
        return (map ?: HashMap()).containsKey(bookObjId)
    }

    /**
     * The finished-lists map lives in userListsPref, while the finished-books map of the same key
     * name lives in accountPreference.
     */
    fun isListMarkedAsFinished(id: Long): Boolean {
        val json = userListsPref.getString(MARK_AS_FINISHED_STATE, null) ?: ""
        val type: Type = object : TypeToken<HashMap<Long, Boolean>>() {}.type
        val map = JsonUtils.defaultGson.fromJson<HashMap<Long, Boolean>>(json, type)
        return (map ?: HashMap()).containsKey(id)
    }


    /**
     * Finishing stores true for the id. Unfinishing removes the id and also deletes that list's
     * stored playlist progress.
     */
    fun updateMarkAsFinishedStateForList(listId: Long, isFinished: Boolean) {
        val stateObject: String? = PreferenceHelper.get(userListsPref, MARK_AS_FINISHED_STATE, null)
        val marksFinishedListsType = object : TypeToken<HashMap<Long, Boolean>?>() {}.type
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
            removeProgressForList(listId)
        }

        PreferenceHelper.set(
            userListsPref,
            MARK_AS_FINISHED_STATE,
            JsonUtils.defaultGson.toJson(marksFinishedListsMap) ?: ""
        )
    }
    /**
     * Finishing stores true for the object id. Unfinishing removes it and also deletes the book's
     * stored progress, so a book unmarked as finished starts with no local progress.
     */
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
            removeBookFromProgressBooks(bookObjId)
        }

        PreferenceHelper.set(
            accountPreference,
            MARK_AS_FINISHED_STATE,
            JsonUtils.defaultGson.toJson(marksFinishedBooksMap) ?: ""
        )
    }

    /**
     * Uses the caller's map instead of the stored one, changes it in place, and then overwrites
     * the stored map with it in full. Any stored entries missing from the caller's map are lost.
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

    /**
     * Replaces the whole liked-cards list, which isLikedCard and likedCardsBooksList read back.
     */
    fun updateLikedCardsResponse(bookCards: List<BookCardsItem>) {
        PreferenceHelper.set(
            likedCardsInBooksPref,
            LIKED_CARDS_BOOKS,
            JsonUtils.defaultGson.toJson(bookCards)
        )
    }

    /**
     * Must run before the overwrite below, because it compares each incoming private list with the
     * stored user-created copy. When the incoming updatedAt is later, that list's entry is removed
     * from the private-list alert map, since isConsumed is passed as true.
     */
    fun updateUserPlayLists(playLists: List<PlayListInfoItem>) {
        for (obj in playLists) {
            val matchingList = getUserCreatedPlayListInfo(obj.listId)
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

        PreferenceHelper.set(
            userListsPref,
            USER_PLAY_LISTS,
            JsonUtils.defaultGson.toJson(playLists)
        )
    }

    /**
     * Sorts by comparing the updatedAt strings as text, not by parsed time. A missing or empty
     * entry gives a new empty list.
     */
    fun getUserPlayLists(): List<PlayListInfoItem> {
        val playListsString: String? = PreferenceHelper.get(userListsPref, USER_PLAY_LISTS, null)
        if (playListsString.isNullOrEmpty()) return ArrayList()
        // Generate type required
        val playListsType = object : TypeToken<List<PlayListInfoItem>?>() {}.type
        val userPlayListsResponse = JsonUtils.defaultGson.fromJson(
            playListsString, playListsType
        ) as List<PlayListInfoItem>
        // sortedWith returns a new list, so the stored order is left unchanged.
        return userPlayListsResponse.sortedWith(compareBy { it.updatedAt })
    }
    @get:JvmName("userPlayListsValue") val userPlayLists: List<PlayListInfoItem> get() = getUserPlayLists()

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

    /**
     * Parses the stored lists, fills updateAtTimeInMilliSec on each from its ISO updatedAt, and
     * keeps only the lists whose loginId equals the stored account's id.
     */
    val userCreatedPlayLists: List<PlayListInfoItem> get() {
        val playListsString: String? = PreferenceHelper.get(userListsPref, USER_PLAY_LISTS, null)
        if (playListsString.isNullOrEmpty()) return ArrayList()
        // Generate type required
        val playListsType = object : TypeToken<List<PlayListInfoItem>?>() {}.type
        val userPlayLists = JsonUtils.defaultGson.fromJson(
            playListsString, playListsType
        ) as List<PlayListInfoItem>

        // Convert all the updated times to milliseconds
        for (obj in userPlayLists) {
            obj.updateAtTimeInMilliSec = AppUtils.convertIso8601ToMilliSeconds(
                obj.updatedAt,
                AppUtils.ISO_TIME_FORMAT_WITH_MILLI_SEC
            )
        }

        userPlayLists.sortedWith(compareBy { it.updateAtTimeInMilliSec })
        return userPlayLists.filter {
            it.loginId == userAccount?.id
        }
    }

    fun getUserCreatedPlayListInfo(listId: Long): PlayListInfoItem? {
        return userCreatedPlayLists.firstOrNull { it.listId == listId }
    }

    /**
     * With isConsumed true, the list's entry is removed; otherwise the status is stored for that
     * list id, replacing any earlier one.
     */
    fun updatePrivateListAlertPref(listId: Long, status: String, isConsumed: Boolean) {
        val alertFlagsString: String? = PreferenceHelper.get(userListsPref, PRIVATE_LIST_ALERT, null)
        val alertFlagsType = object : TypeToken<HashMap<Long, String>?>() {}.type
        var alertFlagMap = JsonUtils.defaultGson.fromJson<HashMap<Long, String>>(
            alertFlagsString ?: "", alertFlagsType
        )
        if (alertFlagMap == null) {
            alertFlagMap = HashMap()
        }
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

    /**
     * Returns null when no alert is recorded for the id or nothing is stored.
     */
    fun getPrivateListAlertPref(listId: Long): String? {
        val alertFlagsString: String? = PreferenceHelper.get(userListsPref, PRIVATE_LIST_ALERT, null)
        val alertFlagsType = object : TypeToken<HashMap<Long, String>?>() {}.type
        val alertFlagMap = JsonUtils.defaultGson.fromJson<HashMap<Long, String>>(
            alertFlagsString ?: "", alertFlagsType
        ) ?: HashMap()
        return alertFlagMap[listId]
    }

    /**
     * Returns a new empty list when nothing is stored; otherwise it parses the JSON afresh on each
     * access.
     */
    val likedCardsBooksList: List<BookCardsItem> get() {
        val json = likedCardsInBooksPref.get<String>(LIKED_CARDS_BOOKS) ?: ""
        if (json.isEmpty()) return arrayListOf()
        val type = object : TypeToken<List<BookCardsItem>>() {}.type
        return JsonUtils.defaultGson.fromJson(json, type)
    }

    fun updateLastViewedCardId(bookObjId: String, cardId: Long) {
        // The last-viewed card ids share likedCardsInBooksPref with the LIKED_CARDS_BOOKS list,
        // keyed by book object id, so both are cleared together on sign-out.
        likedCardsInBooksPref.set(bookObjId, cardId)
    }

    /**
     * Returns 0 when no card id is stored for the book.
     */
    fun getLastViewedCardId(bookObjId: String): Long {
        return likedCardsInBooksPref.get<Long>(bookObjId) ?: 0L
    }

    fun updateLastViewedFollowingCardId(bookObjId: String, cardId: Long) {
        lastViewFollowingCardId.set(bookObjId, cardId)
    }

    fun updateLastViewedFollowingCardSize(bookObjId: String, cardSize: Int) {
        lastViewFollowingCardSize.set(bookObjId, cardSize)
    }

    fun getLastViewedFollowingCardId(bookObjId: String): Long {
        return lastViewFollowingCardId.get<Long>(bookObjId) ?: 0L
    }

    fun getLastViewedFollowingCardSize(bookObjId: String): Int {
        return lastViewFollowingCardSize.get<Int>(bookObjId) ?: 0
    }

    fun updateLastToggleStandAlone(bookObjId: String, selectedToggleName: String) {
        lastViewedBooksToggle.set(bookObjId, selectedToggleName)
    }

    /**
     * Returns an empty string when no toggle is stored. This file is not cleared by
     * clearSessionAndAccount.
     */
    fun getLastToggleStandAlone(bookObjId: String): String =
        lastViewedBooksToggle.get<String>(bookObjId) ?: ""

    /**
     * Returns false without a stored email or stored liked cards. Otherwise it scans every book
     * whose bookId matches and returns true at the first card with the given id. Example: a stored
     * book 5 with cards [10, 11] and a call (5, 11) give true.
     */
    fun isLikedCard(bookObjId: Long, cardId: Long): Boolean{
        if (getEmailFromAccount().isEmpty()) return false
        val json = likedCardsInBooksPref.get<String>(LIKED_CARDS_BOOKS) ?: ""
        if (json.isEmpty()) return false
        val type = object : TypeToken<List<BookCardsItem>>() {}.type
        val cardsListHashMapFromPreferencesObj: MutableList<BookCardsItem> =
            JsonUtils.defaultGson.fromJson(json, type)
        cardsListHashMapFromPreferencesObj.forEach {
            if (it.bookId != null && it.bookId == bookObjId.toLong()) {
                if (!it.cards.isNullOrEmpty()) {
                    it.cards.forEach { cards ->
                        if (cards.bookCardId == cardId) return true
                    }
                }
            }
        }
        return false
    }

    /**
     * With no stored entry, itemProgress is written. A stored entry with the same listId is also
     * replaced by itemProgress, which is first reset to -1 with an emptied map when
     * isFromErrorState is set. A stored entry with another listId is written back unchanged. The
     * error reset applies only when a matching entry already exists.
     */
    fun updatePlayListProgress(
        listId: Long,
        itemProgress: PlayListProgress,
        isFromErrorState: Boolean = false
    ) {
        val json = playListProgressPref.get<String>(listId.toString())
        val updatedProgress: PlayListProgress? = if (!json.isNullOrEmpty()) {
            val savedProgress =
                JsonUtils.defaultGson.fromJson(json, PlayListProgress::class.java)
            if (savedProgress != null && savedProgress.listId == listId) {
                if (isFromErrorState){
                    itemProgress.playListProgress = -1f
                    itemProgress.bookListenedStateMap.clear()
                }
                itemProgress
            } else {
                savedProgress
            }
        } else {
            itemProgress
        }

        playListProgressPref.set(
            listId.toString(),
            JsonUtils.toJson(updatedProgress).orEmpty()
        )
    }

    /**
     * Clears the whole metrics file; metricsActivityList then returns an empty list.
     */
    fun clearMetricsActivityData() { metricsActivityPref.edit().clear().apply() }

    /**
     * The values are the strings stored through updateSignupSource; signupSource's default "Email"
     * equals EMAIL's value.
     */
    enum class SIGNUP_SOURCE(var value: String) {
        EMAIL("Email"),
        FACEBOOK("Facebook"),
    }
}
