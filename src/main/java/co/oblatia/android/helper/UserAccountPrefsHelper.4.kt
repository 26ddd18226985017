package co.oblatia.android.helper

import android.content.SharedPreferences
import co.oblatia.android.helper.PreferenceHelper.get
import co.oblatia.android.helper.PreferenceHelper.set
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.model.ExperimentsItem
import co.oblatia.android.model.UserAccount
import co.oblatia.android.utils.JsonUtils
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class UserAccountPrefsHelper {
    private val PREF_SIGNUP_SOURCE: String= "Signup_Source_Pref"
    /**
     * Every lateinit preference here must be assigned before its first use, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cookiesPref: SharedPreferences
    private val COOKIES_KEY: String = "pref_cookies"
    private val KEY_VERSION_NO: String = "version_number"
    private lateinit var buildPreferences: SharedPreferences
    private val SESSION_ACC_MODEL: String = "Account_Model_Pref"
    private lateinit var  accountPreference: SharedPreferences
    private val KEY_VERSION_NAME: String = "version_name"
    private lateinit var experimentsPreferences: SharedPreferences
    private val PREF_EXPERIMENTS_INFO: String           = "AppExperiments_PrefHelper"
    private val METRICS_PREF: String = "metrics_activity"
    private lateinit var metricsActivityPref: SharedPreferences

    fun updateSignupSource(source: String) {
        accountPreference[PREF_SIGNUP_SOURCE] = source
    }

    fun updateBuildVersionInfo() {
        buildPreferences.set(KEY_VERSION_NAME,"v2.7.1");
        buildPreferences.set(KEY_VERSION_NO, 75)
    }

    fun updateExperimentsPrefsInfo(experimentsMap: HashMap<String, ExperimentsItem>) {
        val expermients = HashMap<String, ExperimentsItem>()
        expermients.putAll(experimentsMap)
        val json = JsonUtils.defaultGson.toJson(expermients) ?: ""
        // An empty result is never written, so the previously stored experiments remain.
        if (json.isNotEmpty()) {
            experimentsPreferences[PREF_EXPERIMENTS_INFO] = json
        }
    }

    fun getExperimentsPrefsInfo(): String {
        return experimentsPreferences.get<String>(PREF_EXPERIMENTS_INFO) ?: ""
    }


    fun getVersionNoFromPrefs(): Int {
        // Returns 0 until updateBuildVersionInfo has stored a number.
        return  buildPreferences.get<Int>(KEY_VERSION_NO) ?: 0
    }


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

    fun getMetricsActivityList(): List<CardMetrics> {

        val metricsActivityListJson = metricsActivityPref.get<String>(METRICS_PREF) ?: ""

        if (metricsActivityListJson.isNotEmpty()) {
            // The TypeToken keeps the element type past erasure, so Gson builds CardMetrics
            // objects instead of generic maps.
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

    fun updateLibraryBooksList(library: List<BooksItem>) {
        val json = accountPreference.get<String>(SESSION_ACC_MODEL) ?: ""
        // Only rewrites an account model that is already stored, so without one the given library
        // is not saved.
        if (json.isNotEmpty()) {
            val sessionAccountsModel = JsonUtils.fromJson(json, UserAccount::class.java) as UserAccount?
            sessionAccountsModel?.library = library
            val jsonAccountsModel = JsonUtils.toJson(sessionAccountsModel) ?: ""
            accountPreference[SESSION_ACC_MODEL] = jsonAccountsModel
        }
    }
    fun getSignupSource(): String {
        // When no source has been recorded, "Email" is assumed.
        return accountPreference.get<String>(PREF_SIGNUP_SOURCE) ?: "Email"
    }

    fun getCookiesFromPrefs(): HashMap<String, String> {
        // Nothing stored gives a null string, which Gson parses to null, so an empty map is
        // returned.
        val cookiesJson = cookiesPref.getString(COOKIES_KEY, null)
        val type: Type = object : TypeToken<HashMap<String, String>>() {}.type
        val cookiesFromPrefs: HashMap<String, String> =
            JsonUtils.defaultGson.fromJson(cookiesJson, type) ?: HashMap()
        return cookiesFromPrefs
    }

    fun updateCookiesToPrefs(cookieSet: HashMap<String, String>) {
        val json = JsonUtils.defaultGson.toJson(cookieSet) ?: ""
        // An empty result is never written, so the previously stored cookies remain.
        if (json.isNotEmpty()) {
            cookiesPref[COOKIES_KEY] = json
        }
    }

    fun setViewedPageForKey(key: String, i: Int) {
        viewedPageUpdatePreferences.set(key,i)
    }

    fun getViewedPageForKey(key: String): Int {
        return viewedPageUpdatePreferences.get<Int>(key) ?: 0
    }


    /**
     * setViewedPageForKey and setTimeStampForCard both write Int values here under caller-supplied
     * keys, so a card key equal to a page key overwrites it.
     */
    private lateinit var viewedPageUpdatePreferences:SharedPreferences

    fun setTimeStampForCard(key: String, i: Int) {
      viewedPageUpdatePreferences.set(key,i)
    }

}
