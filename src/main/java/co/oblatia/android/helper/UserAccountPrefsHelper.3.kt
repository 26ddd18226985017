package co.oblatia.android.helper

import android.content.SharedPreferences
import co.oblatia.android.helper.PreferenceHelper.get
import co.oblatia.android.helper.PreferenceHelper.set
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.LibraryBookUpdates
import co.oblatia.android.model.UserAccount
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.utils.JsonUtils
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.HashMap

// Reads and writes account, profile, subscription payment and library request values
// in the shared preferences.
class UserAccountPrefsHelper {
    private var accountPreference: SharedPreferences
    private var profilePreference: SharedPreferences

    private val SESSION_ACC_MODEL: String

    private val PROFILE_MODEL: String


    private val SUBSCRIPTION_PAYMENT_EVENT: String

    private val LIBRARY_REQUEST_STATUS: String

    private var failedBooksPrefsMap: HashMap<Long, LibraryBookUpdates>


    fun getEmailFromAccount(): String {

        val accStr = accountPreference.get<String>(
            SESSION_ACC_MODEL
        )

        // Falls back to an empty string when the entry is missing or not a String.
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


    fun getLoginIdSignUp(): Long {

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
     * Reads the login id from the profile entry rather than the account entry; returns 0 when none
     * is stored.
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

    fun isSubscriptionPaymentEventDone(): Boolean {
        // Defaults to false when the flag was never written.
        return accountPreference.get<Boolean>(
            SUBSCRIPTION_PAYMENT_EVENT
        ) ?: false
    }

    fun updateSubscriptionPaymentPrefs(isDone: Boolean) {
        accountPreference[SUBSCRIPTION_PAYMENT_EVENT] = isDone
    }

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

    fun updateLibraryRequestStatusPrefs(bookId: Long, isSuccess: Boolean, isAddedRequest: Boolean) {
        val oldMapString = accountPreference.get<String>(
            LIBRARY_REQUEST_STATUS
        )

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
            // On success the book leaves both the stored map and the in-memory map, so it is no
            // longer reported as failed.
            if (oldMap.containsKey(bookId))
                oldMap.remove(bookId)

            if (failedBooksPrefsMap.containsKey(bookId))
                failedBooksPrefsMap.remove(bookId)
        } else {
            // A failed request is recorded only for a book already in the in-memory failed map, so
            // getFailedRequestsMapFromPrefs must run first or the failure is dropped.
            if (failedBooksPrefsMap.containsKey(bookId) && failedBooksPrefsMap[bookId] != null) {

                // This is the object held in failedBooksPrefsMap, so the two changes below also
                // show up in that map.
                val bookData = failedBooksPrefsMap[bookId]

                bookData?.active = isAddedRequest
                // Wall-clock time in milliseconds at which the failure was stored.
                bookData?.localPrefTimeInMill = Calendar.getInstance().timeInMillis

                oldMap[bookId] = bookData
            }
        }

        // The whole map is rewritten each time, so entries for other books are kept as loaded.
        val json = JsonUtils.defaultGson.toJson(oldMap) ?: ""
        accountPreference[LIBRARY_REQUEST_STATUS] = json
    }

    fun getFailedRequestsMapFromPrefs(): HashMap<Long, LibraryBookUpdates> {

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

        // Replaces the in-memory map with the stored one and returns that same instance, so later
        // changes by the caller affect it.
        failedBooksPrefsMap = oldMap

        return failedBooksPrefsMap
    }

    fun updateLibBookToUserAccPrefs(bookItem: BooksItem?, toBeAdded: Boolean) {
        // Nothing changes for a null book or when no account email is stored.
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

        val nowLibraryList = userAccount?.library ?: arrayListOf()

        val updateList = nowLibraryList.toMutableList()

        // Adding appends even if the bookId is already listed; removing drops every entry with
        // that bookId.
        if (toBeAdded)
            updateList.add(bookItem)
        else
            updateList.removeAll { it.bookId == bookItem.bookId }

        userAccount?.library = updateList

        val accJsonStr = JsonUtils.toJson(userAccount) ?: ""

        accountPreference[SESSION_ACC_MODEL] = accJsonStr
    }

}
