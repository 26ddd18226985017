package co.oblatia.android.helper

import android.content.Context
import android.content.SharedPreferences
import co.oblatia.android.helper.PreferenceHelper.get
import co.oblatia.android.helper.PreferenceHelper.set
import co.oblatia.android.model.Stats
import co.oblatia.android.model.UserAccount
import co.oblatia.android.model.UserProfileResult
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.utils.JsonUtils
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import java.lang.reflect.Type
import javax.inject.Inject
import javax.inject.Singleton

// Reads and writes cached values in shared preferences: the FCM token, login and tutorial flags,
// the recent books list, social notifications, last-sync timestamps, the account, profile and stats.
@Singleton
class UserAccountPrefsHelper
@Inject constructor(@ApplicationContext val context: Context) {
    private var accountPreference: SharedPreferences
    private var internalUIUpdatePreferences: SharedPreferences
    private var userStatsPreference: SharedPreferences
    private var profilePreference: SharedPreferences
    private var tempRecentlyProfilePreferences: SharedPreferences
    private var socialNotificationPreference: SharedPreferences
    private var lastTimeMillis: SharedPreferences
    private var cardTutorialPreference: SharedPreferences
    private var isNewLoginPreference: SharedPreferences
    private var firebaseTokenPreference: SharedPreferences

    private val FCM_TOKEN_SEND = "fcm_token_send"
    private val CARD_TUTORIAL_FIRST = "card_tutorial_first"
    private val IS_NEW_LOGIN = "is_new_login"
    private val KEY_UPDATE_UI_SUBJECT_ID = "KEY_UPDATE_UI_SUBJECT_ID"
    private val USER_STATS_MODEL = "user_stats_model"
    private val PROFILE_MODEL = "profile_model"
    private val MARK_AS_FINISHED_STATE: String = "state_of_complete_incomplete"
    private val TEMP_SEARCH_BOOK_LIST_PREF: String = "temp_search_book_list_pref"
    private val SESSION_ACC_MODEL: String = "session_acc_model"

    // Reads as an empty string until a token is stored.
    val fcmToken: String
        get() = firebaseTokenPreference.get<String>(FCM_TOKEN_SEND) ?: ""

    val cardTutorialPrefFirst: Boolean
        get() = cardTutorialPreference.get<Boolean>(CARD_TUTORIAL_FIRST) ?: false

    fun updateCardTutorialPref(value: Boolean) {
        cardTutorialPreference.set(CARD_TUTORIAL_FIRST, value)
    }

    fun getIsNewLogin(): Boolean {
        return isNewLoginPreference.get<Boolean>(IS_NEW_LOGIN) ?: false
    }

    fun updateIsNewLogin(value: Boolean) {
        isNewLoginPreference.set(IS_NEW_LOGIN, value)
    }

    fun getBooksList(): ArrayList<UserProfileResult> {
        val jsonString = tempRecentlyProfilePreferences.get<String>(TEMP_SEARCH_BOOK_LIST_PREF) ?: ""
        // An empty string means nothing was cached, so a new empty list is returned without
        // parsing.
        if (jsonString.isEmpty()) {
            return ArrayList()
        }
        // TypeToken keeps the element type that erasure would drop. Gson builds an ArrayList for a
        // List type, which the return type depends on.
        val type: Type = object : TypeToken<List<UserProfileResult>>() {}.type
        return JsonUtils.getDefaultGson().fromJson(jsonString, type)
    }

    fun updateRecentBooksList(list: ArrayList<UserProfileResult>) {
        tempRecentlyProfilePreferences.set(TEMP_SEARCH_BOOK_LIST_PREF, JsonUtils.toJson(list))
    }

    fun updateNotifications(key: String, data: Boolean?) {
        socialNotificationPreference.set(key, data)
    }

    // A key that was never written reads as false.
    fun getNotifications(key: String): Boolean {
        return socialNotificationPreference.get<Boolean>(key) ?: false
    }

    // Each caller-supplied type key keeps its own timestamp. Writing one does not touch the
    // others.
    fun updateLastTimeMillies(type: String, millis: Long) {
        lastTimeMillis.edit().putLong(type, millis).apply()
    }

    fun getLastTimeMillis(type: String): Long {
        // -1 means no timestamp was ever stored for this type. The contains check and the getLong
        // default both give it.
        return if (lastTimeMillis.contains(type)) {
            lastTimeMillis.getLong(type, -1)
        } else -1
    }

    fun updateFirebaseIdLocal(firebaseId: String) {
        val accountJson = accountPreference.get<String>(SESSION_ACC_MODEL) ?: ""
        // Only an already cached account is patched. A firebase id alone never creates an account
        // entry.
        if (accountJson.isEmpty().not()) {
            val response = JsonUtils.fromJson(accountJson, UserAccount::class.java)

            if (response != null) {
                response.firebaseId = firebaseId
            }
            accountPreference[SESSION_ACC_MODEL] = JsonUtils.toJson(response).orEmpty()
        }

    }

    fun getAccountPreference(): String {
        // Returns the string stored under the mark-as-finished key in the account preferences, not
        // the cached account JSON.
        return accountPreference.get<String>(MARK_AS_FINISHED_STATE) ?: ""
    }

    fun updateUserAccountInPrefs(response: UserAccount?) {
        if (response == null) {
            return
        }
        // The session subject is set before the account is persisted. A null account changes
        // neither.
        SessionManagerHelper.getInstance().subject = response.subject
        val accountJson = JsonUtils.toJson(response)
        accountPreference[SESSION_ACC_MODEL] = accountJson.orEmpty()
    }

    fun updateProfileDataInPrefs(response: profileDataPref?) {
        if (response == null) {
            return
        }
        val profileJson = JsonUtils.toJson(response)
        profilePreference[PROFILE_MODEL] = profileJson.orEmpty()
    }

    fun getProfileDataInPref(): profileDataPref? {
        val profileJson = profilePreference.get<String>(PROFILE_MODEL) ?: ""
        return JsonUtils.fromJson(profileJson, profileDataPref::class.java)
    }

    fun updateUserStatsDataInPrefs(stats: Stats) {
        val userStatsJson = JsonUtils.toJson(stats)
        userStatsPreference[USER_STATS_MODEL] = userStatsJson.orEmpty()
    }

    fun getUserStatsDataInPref(): Stats? {
        val profileJson = userStatsPreference.get<String>(USER_STATS_MODEL) ?: ""
        return JsonUtils.fromJson(profileJson, Stats::class.java)
    }

    // The caller's clear-cache flag is stored under the subject-id UI update key.
    fun updateUIUpdatePrefForSubjectId(shouldClearCache: Boolean) {
        internalUIUpdatePreferences.set(KEY_UPDATE_UI_SUBJECT_ID, shouldClearCache)
    }

}
