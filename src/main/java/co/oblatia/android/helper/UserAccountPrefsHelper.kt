package co.oblatia.android.helper

import android.content.Context
import android.content.SharedPreferences
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.model.LibraryBookUpdates
import co.oblatia.android.utils.JsonUtils
import java.util.HashMap
import java.util.concurrent.TimeUnit

class UserAccountPrefsHelper private constructor(private var context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: UserAccountPrefsHelper? = null

        /**
         * Double-checked locking on the volatile field builds only one instance. The context from
         * the first call is kept, and later context arguments are ignored.
         */
        fun getInstance(context: Context): UserAccountPrefsHelper =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: UserAccountPrefsHelper(context).also { INSTANCE = it }
            }
    }
    /**
     * These strings are stored file names and keys. Changing one leaves data saved under the old
     * name unreachable.
     */
    val USER_ACC_PREF_NAME = "account_prefs"
    val DOWNLOADED_BOOKS_PREF_NAME = "downloded_books"
    val DOWNLOADED_LISTS_PREF_NAME = "downloded_lists"
    val PREF_SIGNUP_SOURCE = "signup_source"
    val PREF_LIBRARY_BOOKS_PROGRESS = "lib_books_progress"
    val PREF_PLAY_LIST_PROGRESS = "play_list_progress"
    val PREF_LIKED_CARDS_IN_BOOKS = "cards_in_books"
    val PREF_LAST_VIEW_FOLLOWING_CARDS = "last_view_cards_id"
    val PREF_LAST_VIEW_FOLLOWING_CARDS_SIZE = "last_view_cards_size"
    val PREF_CARD_TOGGLE_LAST_SEEN = "toggle_last_seen_stand_alone"
    val PREF_USER_PLAY_LISTS = "user_play_lists"
    val SESSION_ACC_MODEL = "session_model"
    val SUBSCRIPTION_PAYMENT_EVENT = "subscription_payment_event"
    val LIBRARY_REQUEST_STATUS = "lib_request_status"
    val MARK_AS_FINISHED_STATE = "mark_as_finished"
    val PRIVATE_LIST_ALERT = "private_list_alert"
    val LIKED_CARDS_BOOKS = "liked_cards_books"
    val USER_PLAY_LISTS = "user_lib_lists"
    val PREF_COOKIES = "prefs_cookies"
    val COOKIES_KEY = "cookies"
    val PREF_BUILD_INFO="pref_build_info"
    val PREF_EXPERIMENTS_INFO="pref_experiments"
    val PREF_INTERNALE_UI_UPDATES="pref_internal_ui_update"
    val KEY_VERSION_NAME = "version_name"
    val KEY_VERSION_NO = "version_no"
    val TEMP_PROFILE_PREF = "temp_profile_pref"
    val TEMP_SEARCH_BOOK_LIST_PREF = "temp_search_book_list_pref"
    val INITIAL_APP_TIME = "initial_app_time"

    // KEYS
    val KEY_UPDATE_UI_SUBJECT_ID = "update_subject_id"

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
    var buildPreferences = PreferenceHelper.customPrefs(context, PREF_BUILD_INFO)
    var experimentsPreferences = PreferenceHelper.customPrefs(context, PREF_EXPERIMENTS_INFO)
    var internalUIUpdatePreferences = PreferenceHelper.customPrefs(context, PREF_INTERNALE_UI_UPDATES)
    /**
     * Opens the same file as internalUIUpdatePreferences, so keys written through either one are
     * seen by both.
     */
    private var viewedPageUpdatePreferences = PreferenceHelper.customPrefs(context, PREF_INTERNALE_UI_UPDATES)

    /**
     * Held only in memory; nothing here saves it to preferences, so it is empty again for each new
     * instance.
     */
    var failedBooksPrefsMap: HashMap<Long, LibraryBookUpdates> = HashMap()
    /*
    * Metrics preference to save metrics data locally.
    * */
    val METRICS_PREF = "metrics_prefs"
    private var metricsActivityPref = PreferenceHelper.customPrefs(context, METRICS_PREF)


    val PROFILE_ACC_PREF = "profile_prefs"
    val PROFILE_MODEL = "profile_model"
    val USER_STATS_PREF = "user_stats_prefs"
    val USER_STATS_MODEL = "user_stats_model"
    val SOCIAL_NOTIFICATIONS = "social_notifications"
    val CARD_TUTORIAL_COMPLETED = "card_tutorial_pref"
    val CARD_TUTORIAL_FIRST = "card_tutorial_screen_first"
    val IS_NEW_LOGIN: String = "is_new_login"
    private var profilePreference = PreferenceHelper.customPrefs(context, PROFILE_ACC_PREF)
    private var userStatsPreference = PreferenceHelper.customPrefs(context, USER_STATS_PREF)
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
    private var lastTimeMillis = PreferenceHelper.customPrefs(context,LAST_NOTIFICATIONS)
    private var firebaseTokenPreference =
        PreferenceHelper.customPrefs(context, FCM_TOKEN_PREFERENCE)
    val MILLIS_IN_DAY_SHOW_OFFER = TimeUnit.DAYS.toMillis(14)
    val MILLIS_IN_DAY_SHOW_OFFER_VALID = TimeUnit.DAYS.toMillis(30)

    private var initialappOpenTime =  PreferenceHelper.customPrefs(context, INITIAL_APP_TIME)

    /**
     * The first call only records the current time as the install time and returns false. After
     * that it is true from 14 days after that time until just before 44 days. Example: recorded at
     * T gives true at T+14d and false at T+44d.
     */
    fun isShowOfferMiniNag() : Boolean{
        // -1 means no install time has been stored yet.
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
     * Returns the milliseconds left until the offer window ends, 44 days (3,801,600,000 ms) after
     * the recorded install time, and goes negative once the window has passed.
     */
    fun showOfferValidDate() : Long{
        val initialInstalled = initialappOpenTime.getLong(INSTALLATION_DATE_KEY, -1L)
        return if (initialInstalled == -1L) {
            val instalDateMillis = System.currentTimeMillis()
            PreferenceHelper.set(initialappOpenTime,
                INSTALLATION_DATE_KEY,
                instalDateMillis
            )
            // On a first call this stores now and returns about the full 44 days. Whichever of
            // this method or isShowOfferMiniNag runs first fixes the install time for both.
            instalDateMillis + (MILLIS_IN_DAY_SHOW_OFFER + MILLIS_IN_DAY_SHOW_OFFER_VALID) - System.currentTimeMillis()
        } else {
            initialInstalled + (MILLIS_IN_DAY_SHOW_OFFER + MILLIS_IN_DAY_SHOW_OFFER_VALID) - System.currentTimeMillis()
        }
    }
    val HAPTIC_ENABLE: String = "haptic_enable"
    private var hapticpref = PreferenceHelper.customPrefs(context, HAPTIC_ENABLE)

    fun updatehaticpref(boolean: Boolean){
        PreferenceHelper.set(hapticpref,HAPTIC_ENABLE,boolean)
    }

    fun gethapticpref():Boolean{
        // Haptics stay off until updatehaticpref has stored true.
        return hapticpref.getBoolean(HAPTIC_ENABLE, false)
    }


    /**
     * Update metrics preference with current list, I am converting cardMetrics model into Json and
     * saving locally in preference.
     * @param cardMetrics
     * */
    fun updateMetricsActivityPref(cardMetrics: List<CardMetrics>) {
        // A null JSON result is saved as an empty string rather than removing the key.
        val cardJson = JsonUtils.toJson(cardMetrics) ?: ""
        PreferenceHelper.set(metricsActivityPref, METRICS_PREF, cardJson)
    }

    fun updateFcmToken(token: String) {
        // The token is stored under FCM_TOKEN_SEND inside the file named by FCM_TOKEN_PREFERENCE.
        PreferenceHelper.set(firebaseTokenPreference, FCM_TOKEN_SEND, token)
    }

}
