/*
 * Keeps app-wide session state in one lazily created singleton: cookies, suggested books, copy
 * strings, support emails, experiment flags, share parameters and many LiveData flags that screens
 * post to and observe. The parsing methods first read a downloaded JSON file under
 * filesDir/app_strings and fall back to the bundled asset when that read returns an empty string,
 * then decode it with Gson through TypeTokens. Callers reach the shared object through
 * getInstance(). Only the creation of the instance is synchronized; the fields are plain mutable
 * collections and properties with no locking.
 */
package co.oblatia.android.helper

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import co.oblatia.android.model.AppCopyStrings
import co.oblatia.android.model.AppSupportEmails
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.ColorsList
import co.oblatia.android.model.EmailsItem
import co.oblatia.android.model.ExperimentsItem
import co.oblatia.android.model.SuggestedBooks
import co.oblatia.android.model.UserProfile
import co.oblatia.android.utils.FileUtils
import co.oblatia.android.utils.JsonUtils
import com.android.billingclient.api.Purchase
import com.google.gson.reflect.TypeToken
import java.io.File

class SessionManagerHelper {
    var cookiesSet = HashMap<String, String>()
    var suggestedBooks = ArrayList<BooksItem>()
    var intentExtraBookObj: BooksItem? = null
    var copyStringsMap = HashMap<String, String>()
    private var supportMailsList = ArrayList<EmailsItem>()
    val audioPlayingLiveData = MutableLiveData<GlobalAudioPlayer>()
    var subject = ""
    var selectedPkgName=""
    var unLinkSubjectId=""
    var localLikedDeleteData = MutableLiveData<Boolean>()
    var createdCardInserted = MutableLiveData<Boolean>()
    var inCompleteFiled = MutableLiveData<Boolean>()
    var signupFromCardCreate = MutableLiveData<Boolean>()
    var signInFromCardsFollowing = MutableLiveData<Boolean>()
    var signInFromCardsSwipeLike = MutableLiveData<Boolean>()
    var networkLiveData = MutableLiveData<Boolean>()
    /**
     * A null emission is stored as false, so networkLiveData only ever receives a value through
     * this observer as true or false. It assigns value directly, so it must run on the main
     * thread.
     */
    var networkObserver = Observer<Boolean> {
        networkLiveData.value = it ?: false
    }
    var playstoreSubscriptionIsValid = MutableLiveData<Boolean>()
    var purchaseRestoreLiveData = MutableLiveData<Purchase>()
    var shareIntentsMap = HashMap<String, String>()
    var experimentsMap = HashMap<String, ExperimentsItem>()
    var popularCategoryUrl = ""
    var top3PopularCategoryBookCovers = MutableLiveData<ArrayList<String>>()
    var userProfileTemp=UserProfile()
    var userProfileMap=HashMap<String, Any>()
    var isBookMarkAsFinished=MutableLiveData<Boolean>()
    var updateUserStats = MutableLiveData<Boolean>()
    var isMultipleDeleteCardsClicked = false
    var notificationTriggerResponse = MutableLiveData<Boolean>()
    var notificationTriggerResponseOnTabChanged = MutableLiveData<Boolean>()
    var isParentFragmentVisible = MutableLiveData<Boolean>()
    var updateLibraryLists = MutableLiveData<Boolean>()
    var dataBaseLibraryInsertion= MutableLiveData<Boolean>()
    var isProgressUpdatedAfterLoginFromLoginMutable= MutableLiveData<Boolean>()
    var purchase: Purchase? = null
    var loadSkuLiveData=MutableLiveData<Boolean>()
    var isLoginFromCardsFragment=false
    var isLoginFromCardsFragmentSwipe=false
    var isLoginFromCardCreation=false
    var isBillingClientConnectionDone=false
    var viewAllProfileLibraryBooks=ArrayList<BooksItem>()
    var cardsCommentsCount=0
    var cardsCommentsCountMutableData=MutableLiveData<Boolean>()
    var createdLikedCardsItems = ArrayList<CardsItem>()



    /**
     * States of the shared audio player, published through audioPlayingLiveData.
     */
    enum class GlobalAudioPlayer {
        CLOSED,
        PLAY,
        PAUSE,
        BUFFERING,
        READY
    }

    /**
     * Keeps a reference to the caller's map instead of copying it, so later changes the caller
     * makes to that map also show up here.
     */
    fun updateUserCookies(cookies: HashMap<String, String>) {
        this.cookiesSet = cookies
    }

    fun parseBooksJson(context: Context) {
        // Prefer the downloaded copy; fall back to the bundled asset
        val jsonString = FileUtils.getStringFromFile(context.filesDir.absolutePath + File.separator + "app_strings" + File.separator + "suggested_books.json").run {
            if (isEmpty()) {
                FileUtils.getJsonDataFromAsset(context, "suggested_books.json")
            } else {
                this
            }
        }

        val suggestedBooksType = object : TypeToken<SuggestedBooks>() {}.type
        val suggestedBooksObj = JsonUtils.getDefaultGson().fromJson<SuggestedBooks>(jsonString, suggestedBooksType)
        // Replaces the previous list with a new ArrayList built from the parsed books, rather than
        // appending to it.
        suggestedBooks = ArrayList(suggestedBooksObj.suggestedBooks)
    }

    fun loadSavedExperiments(context: Context) {
        // Loading happens only while the in-memory map is empty. Once it has entries, later calls
        // keep them and do not reread the preferences.
        if (experimentsMap.isNullOrEmpty()) {
            val expJson = UserAccountPrefsHelper.getInstance(context).experimentsPrefsInfo
            val type = object : TypeToken<HashMap<String, ExperimentsItem>?>() {}.type
            // A null parse result becomes an empty map. An empty result leaves the current map
            // untouched.
            val map = JsonUtils.fromJson<HashMap<String, ExperimentsItem>>(expJson, type) ?: HashMap()
            if (map.isNotEmpty()) experimentsMap = map
        }
    }

    fun parseCopyStringsJson(context: Context) {
        // Prefer the downloaded copy; fall back to the bundled asset
        val jsonString = FileUtils.getStringFromFile(context.filesDir.absolutePath + File.separator + "app_strings" + File.separator + "app_strings.json").run {
            if (isEmpty()) {
                FileUtils.getJsonDataFromAsset(context, "app_strings.json")
            } else {
                this
            }
        }

        val copyStringsType = object : TypeToken<AppCopyStrings>() {}.type
        val copyObj = JsonUtils.getDefaultGson().fromJson<AppCopyStrings>(jsonString, copyStringsType)
        // An empty parsed list keeps the previous strings. Otherwise the map is cleared and
        // rebuilt, and if two entries share a code, the later one wins.
        if (copyObj.copy.isNotEmpty()) {
            copyStringsMap.clear()
            for (copy in copyObj.copy) {
                copyStringsMap[copy.code] = copy.text
            }
        }
    }

    fun loadSupportEmails(supportEmailsResponse: AppSupportEmails) {
        val emails = supportEmailsResponse.emails
        supportMailsList.clear()
        // A null or empty response leaves exactly one fallback entry. Otherwise the list is
        // replaced by a copy of the response's emails.
        if (emails.isNullOrEmpty()) {
            supportMailsList.add(EmailsItem("help@support.example"))
        } else {
            supportMailsList = ArrayList(emails)
        }
    }

    /**
     * Adds the fallback entry if the list is empty, so the result is never empty. It returns the
     * backing list itself, not a copy.
     */
    fun getSupportedEmailsList(): List<EmailsItem> {
        if (supportMailsList.isEmpty()) {
            supportMailsList.add(EmailsItem("help@support.example"))
        }
        return supportMailsList
    }

    /**
     * Because the map is cleared first, it holds at most one pair, the most recent one. For
     * example, calling this with ("a","1") and then ("b","2") leaves only b=2.
     */
    fun updateShareIntentMap(paramType: String, paramValue: String) {
        shareIntentsMap.clear()
        shareIntentsMap[paramType] = paramValue
    }

    /**
     * Reads and parses the bundled asset on every call. It neither caches the result nor checks
     * for a downloaded copy.
     */
    fun parseGradientColors(context: Context): ColorsList {
        val jsonString = FileUtils.getJsonDataFromAsset(context, "color_codes.json")

        val colorListType = object : TypeToken<ColorsList>() {}.type
        return JsonUtils.getDefaultGson().fromJson<ColorsList>(jsonString, colorListType)
    }

    companion object {
        @Volatile
        private var INSTANCE: SessionManagerHelper? = null

        /**
         * Double-checked locking. The volatile field is read outside the lock, then checked again
         * inside it, so two threads racing on the first call still create only one instance.
         */
        fun getInstance(): SessionManagerHelper {
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: SessionManagerHelper().also { INSTANCE = it }
            }
            return INSTANCE!!
        }
    }


}
