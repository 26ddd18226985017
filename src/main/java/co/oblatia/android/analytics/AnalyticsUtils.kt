/*
 * Turns app actions and model objects (books, cards, lists, comments, purchases, accounts) into
 * named analytics events with string-keyed properties. Most helpers fill a fresh AnalyticsEvent
 * and post it to AnalyticsManager's LiveData, so delivery to the analytics backends happens
 * wherever that LiveData is observed. Push-message and fragment events go to logOnlyFirebaseEvent
 * instead. Sign-up, login and payment helpers also call the Facebook, Branch and AppsFlyer SDKs
 * directly. Account values such as signup_source and the user type are read from
 * UserAccountPrefsHelper on every call, so they reflect whatever account is stored at that moment.
 */
package co.oblatia.android.analytics

import android.content.Context
import android.os.Bundle

import co.oblatia.android.R
import co.oblatia.android.analytics.event.AnalyticsEvent
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookTheme
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.CommentsModelsClass
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.model.UserAccount
import co.oblatia.android.utils.AppUtils

import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.branch.referral.util.BRANCH_STANDARD_EVENT
import io.branch.referral.util.BranchEvent
import io.branch.referral.util.CurrencyType

import java.util.Calendar
import java.util.Date

/**
 * A stateless singleton: no field holds an event or manager, and each helper calls
 * AnalyticsManager.getInstance(context) again. Callers therefore need no setup order beyond having
 * a usable Context.
 */
object AnalyticsUtils {

    /**
     * Name of the private SharedPreferences file that saveSupportedAnalytics writes into.
     */
    private const val PREF_ANALYTICS = "analytics_preferences"
    /**
     * Key inside that file under which the raw analytics configuration string is stored, with no
     * parsing.
     */
    private const val PREF_SUPPORTED_ANALYTICS = "supported_analytics"

    /**
     * Maps the stored account's expiry fields to a user-type label for profile properties and for
     * the AppsFlyer trial check in logSubscriptionPaymentEvent. expirationAndroid is treated as
     * seconds and multiplied by 1000 to compare with the millisecond clock. Zero or negative
     * values first become 0L.
     */
    private fun getUserType(userAccount: UserAccount): String {
        var title = ""
        // Read once so both Android comparisons below use the same instant.
        val now = Calendar.getInstance().timeInMillis
        // The first two arms test the same scaled Android expiry. A zero or negative
        // expirationAndroid becomes 0L, which is below now, so it lands in "UnSubscribed".
        // Example: now = 5_000 ms and expirationAndroid = 10 gives 10_000 > 5_000, so a subscribed
        // label is chosen.
        when {
            (userAccount.expirationAndroid.takeIf { it > 0 }?.times(1000) ?: 0L) < now -> {
                title = "UnSubscribed"
            }
            (userAccount.expirationAndroid.takeIf { it > 0 }?.times(1000) ?: 0L) > now -> {
                // A trial flag or a paymentState of exactly "Unknown" selects the trial label.
                // logSubscriptionPaymentEvent matches this exact string, ignoring case, so
                // renaming it changes which AppsFlyer event is sent.
                title = if (userAccount.expirationAndroidIstrial || userAccount.paymentState == "Unknown") {
                    "AndroidTrailSubscribed"
                } else {
                    "AndroidSubscribed"
                }
            }
            // Only positivity is checked here; the Apple expiry is not compared with the current
            // time.
            userAccount.expirationApple.takeIf { it > 0 } != null -> {
                title = "AppleSubscribed"
            }
            // The Stripe trial flag picks between the two Stripe labels, again without comparing
            // the expiry with now.
            userAccount.expirationStripe.takeIf { it > 0 } != null -> {
                title = if (userAccount.expirationStripeIsTrial) {
                    "StripeTrialSubscribed"
                } else {
                    "StripeSubscribed"
                }
            }
            userAccount.expirationApple != 0L && userAccount.expiration != 0L && userAccount.expirationStripe != 0L && userAccount.expirationAndroid != 0L -> {
                title = ""
            }
            else -> {
                title = "NeverSubscribed"
            }
        }
        return title
    }

    /**
     * Stores the given string as-is. apply() writes asynchronously, so a read right after this
     * call sees the in-memory value even if the disk write has not finished. Passing null removes
     * the key, as SharedPreferences documents.
     */
    fun saveSupportedAnalytics(context: Context, analyticsJsonStr: String?) {
        context.getSharedPreferences(PREF_ANALYTICS, Context.MODE_PRIVATE)
                .edit().putString(PREF_SUPPORTED_ANALYTICS, analyticsJsonStr).apply()
    }

    /**
     * Uses the screen title itself as the event name, so every screen becomes its own event.
     * signup_source is attached only when an account is stored.
     */
    fun logScreenViewEvent(context: Context, screenTitle: String) {
        val user = UserAccountPrefsHelper.getInstance(context).userAccount
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = screenTitle
        user?.let {
            analyticsEvent.addEventProperty("signup_source", UserAccountPrefsHelper.getInstance(context).signupSource)
        }
        // postValue hands the event to the main thread. If several events are posted before that
        // thread runs, LiveData delivers only the latest one to observers.
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Records a shared book preview page with the book's identifying fields, the sharing app and
     * the campaign. A null providerName is sent as an empty string rather than left out.
     */
    fun logBookPreviewPageSharedEvent(context: Context, campaignName: String, bookItem: BooksItem, appUsed: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = GAConstants.EventName.BOOK_PREVIEW_PAGE_SHARED
        analyticsEvent.addEventProperty("BookId", bookItem.bookId)
        analyticsEvent.addEventProperty("Provider", bookItem.providerName ?: "")
        analyticsEvent.addEventProperty("Title", bookItem.title)
        analyticsEvent.addEventProperty("Author", bookItem.authorName)
        analyticsEvent.addEventProperty("Category", bookItem.categoryName)
        analyticsEvent.addEventProperty("Summary", bookItem.summaryType)
        analyticsEvent.addEventProperty(GAConstants.Property.THIRD_PARTY_APP_USED, appUsed)
        analyticsEvent.addEventProperty("Campaign", campaignName)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The category share counterpart of the book preview event, carrying only the category title,
     * app and campaign.
     */
    fun logCategoryPageSharedEvent(context: Context, campaignName: String, categoryTitle: String, appUsed: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = GAConstants.EventName.CATEGORY_PAGE_SHARED
        analyticsEvent.addEventProperty("Category", categoryTitle)
        analyticsEvent.addEventProperty(GAConstants.Property.THIRD_PARTY_APP_USED, appUsed)
        analyticsEvent.addEventProperty("Campaign", campaignName)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * With a null book, only the event name is posted. Book fields, signup_source, a last-active
     * timestamp and, when caller is non-null, the mapped source screen are added only when a book
     * is given.
     */
    fun logEBookButtonClickEvent(context: Context, selectedBook: BooksItem?, caller: String?) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = GAConstants.EventName.EBOOK_BUTTON_CLICKED
        selectedBook?.let {
            analyticsEvent.addEventProperty("BookId", it.bookId)
            analyticsEvent.addEventProperty("Author", it.authorName)
            analyticsEvent.addEventProperty("Category", it.categoryName)
            analyticsEvent.addEventProperty("Summary", it.summaryType)
            analyticsEvent.addEventProperty("Title", it.title)
            analyticsEvent.addEventProperty("signup_source", UserAccountPrefsHelper.getInstance(context).signupSource)
            analyticsEvent.addEventProperty("Provider", it.providerName ?: "")
            // The timestamp is Date.toString() of the current time, so its format follows the
            // device's default time zone.
            analyticsEvent.addEventProperty(GAConstants.Property.LAST_ACTIVE, Calendar.getInstance().time.toString())
            caller?.let {
                // getBookSource turns the caller label into a fixed screen name; see its comment
                // for the mapping.
                analyticsEvent.addEventProperty("Screen", getBookSource(context, caller))
            }
        }
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Book fields are optional, but the four progress properties are always sent. A null book
     * still yields percentComplete, sectionCount, sectionIndex and section.
     */
    fun logEBookSectionReadEvent(context: Context, selectedBook: BooksItem?, progress: Float, sectionCount: Int, position: Int, section: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = GAConstants.EventName.EBOOK_SECTION_READ
        selectedBook?.let {
            analyticsEvent.addEventProperty("Author", it.authorName)
            analyticsEvent.addEventProperty("BookId", it.bookId)
            analyticsEvent.addEventProperty("Category", it.categoryName)
            analyticsEvent.addEventProperty("Summary", it.summaryType)
            analyticsEvent.addEventProperty("Title", it.title)
            analyticsEvent.addEventProperty("Provider", it.providerName ?: "")
        }
        analyticsEvent.addEventProperty("percentComplete", progress)
        analyticsEvent.addEventProperty("sectionCount", sectionCount)
        analyticsEvent.addEventProperty("sectionIndex", position)
        analyticsEvent.addEventProperty("section", section)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Like logScreenViewEvent, but it also records the supplied time (via Date.toString) as last
     * active. Both properties are added only when an account is stored.
     */
    fun logAccountScreenViewEvent(context: Context, screenTitle: String, time: Date) {
        val user = UserAccountPrefsHelper.getInstance(context).userAccount
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = screenTitle
        user?.let {
            analyticsEvent.addEventProperty("signup_source", UserAccountPrefsHelper.getInstance(context).signupSource)
            analyticsEvent.addEventProperty(GAConstants.Property.LAST_ACTIVE, time.toString())
        }
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Reports a login to three places. It posts the app's own event, logs a Facebook "Login" event
     * with the registration method, and logs a Branch LOGIN standard event whose description
     * carries the signup source.
     */
    fun logLoggedInWithEvent(context: Context) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Logged in with"
        analyticsEvent.addEventProperty("signup_source", UserAccountPrefsHelper.getInstance(context).signupSource)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)

        // The logger call is null-safe, so if newLogger gives back null the Facebook event is
        // skipped while the Branch event below is still logged.
        val logger = AppEventsLogger.newLogger(context)
        val authMethod = UserAccountPrefsHelper.getInstance(context).signupSource
        val params = Bundle()
        params.putString("fb_registration_method", authMethod)
        logger?.logEvent("Login", params)

        val branchEvent = BranchEvent(BRANCH_STANDARD_EVENT.LOGIN)
        branchEvent.setCustomerEventAlias("Logged in with")
        branchEvent.setDescription("signup_source: " + authMethod)
        branchEvent.logEvent(context)
    }

    /**
     * Reports a new registration to the app's own pipeline, AppsFlyer (af_complete_registration),
     * Facebook (fb_mobile_complete_registration) and Branch (COMPLETE_REGISTRATION). All of them
     * use the signup source stored in prefs at the time of the call.
     */
    fun logNewSignupEvent(context: Context) {
        val user = UserAccountPrefsHelper.getInstance(context).userAccount
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "New SignUp with"
        val signUpSource = UserAccountPrefsHelper.getInstance(context).signupSource
        analyticsEvent.addEventProperty("signup_source", signUpSource)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)

        // The AppsFlyer value map holds only the signup source.
        val af = hashMapOf<String, Any>("signUpSource" to signUpSource)
        logAppsFlyerEvent(context, "af_complete_registration", af)

        val logger = AppEventsLogger.newLogger(context)
        val params = Bundle()
        params.putString("fb_registration_method", signUpSource)
        params.putString("fb_currency", "USD")
        params.putString("_valueToSum", "$4")
        logger?.logEvent("fb_mobile_complete_registration", params)

        val branchEvent = BranchEvent(BRANCH_STANDARD_EVENT.COMPLETE_REGISTRATION)
        branchEvent.setCustomerEventAlias("New SignUp with")
        branchEvent.setDescription("signup_source: " + signUpSource)
        branchEvent.logEvent(context)
    }

    /**
     * Handles Facebook sign-in for both cases. When the stored account's isNew is true, it logs
     * registration events. When it is false or no account is stored (null defaults to false), it
     * logs login events. The signup source is fixed to Facebook.
     */
    fun logFacebookSignupEvent(context: Context) {
        val analyticsEvent = AnalyticsEvent()
        val user = UserAccountPrefsHelper.getInstance(context).userAccount
        val isNewSignup = user?.isNew ?: false
        // The app-side event name follows the same isNew decision as the Facebook and Branch
        // branches below.
        analyticsEvent.eventName = if (isNewSignup) "New SignUp with" else "Logged in with"
        analyticsEvent.addEventProperty("signup_source", "Facebook")
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)

        val af = hashMapOf<String, Any>("signUpSource" to "Facebook")
        logAppsFlyerEvent(context, "af_complete_registration", af)

        val logger = AppEventsLogger.newLogger(context)
        val params = Bundle()
        params.putString("fb_registration_method", "facebook")
        params.putString("fb_currency", "USD")
        params.putString("_valueToSum", "$4")
        // Both branches send the same Facebook parameter bundle and differ only in the Facebook
        // event name and the Branch standard event.
        if (isNewSignup) {
            logger?.logEvent("fb_mobile_complete_registration", params)

            val branchEvent = BranchEvent(BRANCH_STANDARD_EVENT.COMPLETE_REGISTRATION)
            branchEvent.setCustomerEventAlias("New SignUp with")
            branchEvent.setDescription("signup_source: Facebook}")
            branchEvent.logEvent(context)
        } else {
            logger?.logEvent("Login", params)

            val branchEvent = BranchEvent(BRANCH_STANDARD_EVENT.LOGIN)
            branchEvent.setCustomerEventAlias("Logged in with")
            branchEvent.setDescription("signup_source: Facebook}")
            branchEvent.logEvent(context)
        }
    }

    /**
     * A thin wrapper over the AppsFlyer singleton. Every AppsFlyer event in this object goes
     * through it.
     */
    private fun logAppsFlyerEvent(context: Context, event: String?, eventValues: Map<String, Any>?) {
        AppsFlyerLib.getInstance().logEvent(context, event, eventValues)
    }

    /**
     * Posts a Logout event. signup_source is attached only while an account is still stored, so
     * calling this before the account is cleared keeps that property.
     */
    fun logOutEvent(context: Context) {
        val user = UserAccountPrefsHelper.getInstance(context).userAccount
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Logout"
        user?.let {
            analyticsEvent.addEventProperty("signup_source",
                    UserAccountPrefsHelper.getInstance(context).signupSource)
        }
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Same shape as the logout event: the name is fixed and signup_source is added only when an
     * account exists.
     */
    fun resetPasswordEvent(context: Context) {
        val user = UserAccountPrefsHelper.getInstance(context).userAccount
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Forgot Password"
        user?.let {
            analyticsEvent.addEventProperty("signup_source", UserAccountPrefsHelper.getInstance(context).signupSource)
        }
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Feedback screen opens follow the same account-conditional signup_source pattern.
     */
    fun logFeedbackOpenEvent(context: Context) {
        val user = UserAccountPrefsHelper.getInstance(context).userAccount
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Feedback screen opened"
        user?.let {
            analyticsEvent.addEventProperty("signup_source", UserAccountPrefsHelper.getInstance(context).signupSource)
        }
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * A bare event with a constant name and no properties.
     */
    fun logSearchLetUsKnowClickEvent(context: Context) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = GAConstants.EventName.SEARCH_LETUS_KNOW_CLICKED
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    fun logFilterClickEvent(context: Context) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Standalone Card Filter Tapped"
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Only the author name is attached. No book or card identifiers are sent.
     */
    fun logAuthorClickEvent(context: Context, authorName: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Card Author Tapped"
        analyticsEvent.addEventProperty("Author", authorName)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Sends the card's title, card id and book id so the tap can be joined to both the card and
     * its book.
     */
    fun logTitleClickEvent(context: Context, cardItem: CardsItem) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Card Title Tapped"
        analyticsEvent.addEventProperty("Title", cardItem.title)
        analyticsEvent.addEventProperty("book card id", cardItem.bookCardId)
        analyticsEvent.addEventProperty("BookId", cardItem.bookId)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    fun logFilterCategorySelectEvent(context: Context, categoryName: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Filter Category Name Selected"
        analyticsEvent.addEventProperty("Category Name", categoryName)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The feedback text goes out as a property on every call. signup_source is added only for a
     * stored account.
     */
    fun logFeedbackSubmitEvent(context: Context, feedback: String) {
        val user = UserAccountPrefsHelper.getInstance(context).userAccount
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Feedback submitted"
        analyticsEvent.addEventProperty("Feedback", feedback)
        user?.let {
            analyticsEvent.addEventProperty("signup_source", UserAccountPrefsHelper.getInstance(context).signupSource)
        }
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Reuses the "Feedback" property key for the support message, but never attaches account data.
     */
    fun logNeedSupportEvent(context: Context, feedback: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Need Support clicked"
        analyticsEvent.addEventProperty("Feedback", feedback)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The caller supplies the whole event name, so each social network shows up as a separate
     * event.
     */
    fun logFollowOnSocialEvent(context: Context, eventName: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    fun logLikeOnFacebookEvent(context: Context) {
        val user = UserAccountPrefsHelper.getInstance(context).userAccount
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Like us on Facebook clicked"
        user?.let {
            analyticsEvent.addEventProperty("signup_source", UserAccountPrefsHelper.getInstance(context).signupSource)
        }
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Does nothing when no account is stored. Otherwise it sends User and UserType as super
     * properties, then sends a larger people profile. That profile adds email, first and last
     * name, and the creation time converted from seconds by AppUtils.convertSecondsToDateTime.
     */
    fun setUserProperties(context: Context) {
        val user = UserAccountPrefsHelper.getInstance(context).userAccount
        user?.let {
            val properties = hashMapOf<String, Any>()
            properties["User"] = it.username
            properties["UserType"] = getUserType(it)
            AnalyticsManager.getInstance(context).setSuperProperties(properties)

            // The same map instance is cleared and refilled for the second call, so the people
            // profile is rebuilt from scratch rather than extending the super-property map.
            properties.clear()
            properties["User"] = it.username
            properties["UserType"] = getUserType(it)
            properties["email"] = it.email
            properties["first name"] = it.firstname
            properties["last name"] = it.lastname
            properties["created"] = AppUtils.convertSecondsToDateTime(it.createdAt)
            AnalyticsManager.getInstance(context).setPeopleProperties(properties)
        }
    }

    /**
     * Copies the current reader settings into people properties. A null current theme gives 0f
     * brightness, 0 colour and 0f scale, while the playback rate is always read from BookTheme.
     */
    fun updateThemePropertiesForAnalytics(context: Context) {
        val properties = hashMapOf<String, Any>()
        val currentTheme = BookTheme.getInstance(context).currentTheme
        properties["Brightness"] = currentTheme?.brightness ?: 0f
        properties["ReadingColor"] = currentTheme?.backgroundColor ?: 0
        properties["ReadingScale"] = currentTheme?.fontSize ?: 0f
        properties["PlaybackRate"] = BookTheme.getInstance(context).audioSpeed
        AnalyticsManager.getInstance(context).setPeopleProperties(properties)
    }

    /**
     * The flag only picks the event name ("added" vs "removed"); the book properties are the same
     * either way. Provider is not included here.
     */
    fun logBookToLibraryEvent(context: Context, bookItem: BooksItem, addToLibrary: Boolean) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = if (addToLibrary) "Book added to Library" else "Book removed from Library"
        analyticsEvent.addEventProperty("BookId", bookItem.bookId)
        analyticsEvent.addEventProperty("Author", bookItem.authorName)
        analyticsEvent.addEventProperty("Category", bookItem.categoryName)
        analyticsEvent.addEventProperty("Summary", bookItem.summaryType)
        analyticsEvent.addEventProperty("Title", bookItem.title)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Download events carry Provider, with null mapped to an empty string, alongside the usual
     * book fields.
     */
    fun logBookDownloadToDeviceEvent(context: Context, bookItem: BooksItem) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Download to Device"
        analyticsEvent.addEventProperty("Author", bookItem.authorName)
        analyticsEvent.addEventProperty("BookId", bookItem.bookId)
        analyticsEvent.addEventProperty("Category", bookItem.categoryName)
        analyticsEvent.addEventProperty("Summary", bookItem.summaryType)
        analyticsEvent.addEventProperty("Title", bookItem.title)
        analyticsEvent.addEventProperty("Provider", bookItem.providerName ?: "")
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Mirror of the download event with a different name and the same property set.
     */
    fun logBookRemoveFromDownloadEvent(context: Context, bookItem: BooksItem) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Remove from Device"
        analyticsEvent.addEventProperty("Author", bookItem.authorName)
        analyticsEvent.addEventProperty("BookId", bookItem.bookId)
        analyticsEvent.addEventProperty("Category", bookItem.categoryName)
        analyticsEvent.addEventProperty("Summary", bookItem.summaryType)
        analyticsEvent.addEventProperty("Title", bookItem.title)
        analyticsEvent.addEventProperty("Provider", bookItem.providerName ?: "")
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The From property is always present. A null caller maps to "Discovery Banner" through
     * getBookSource's final branch.
     */
    fun logBookOpenedEvent(context: Context, caller: String?, bookItem: BooksItem) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Book Selected"
        analyticsEvent.addEventProperty("BookId", bookItem.bookId)
        analyticsEvent.addEventProperty("Author", bookItem.authorName)
        analyticsEvent.addEventProperty("Category", bookItem.categoryName)
        analyticsEvent.addEventProperty("Summary", bookItem.summaryType)
        analyticsEvent.addEventProperty("Title", bookItem.title)
        analyticsEvent.addEventProperty("From", getBookSource(context, caller))
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Maps a caller label to a reporting name. The first four checks compare against localized
     * string resources, so callers must pass the same resource text shown in the current locale.
     * The last three checks compare against literal strings. Anything unmatched, including null,
     * becomes "Discovery Banner". Example: caller "BookOverView" gives "Book Preview".
     */
    private fun getBookSource(context: Context, caller: String?): String {
        return if (caller == context.resources.getString(R.string.bottom_nav_discover_text)) {
            "Discovery"
        } else if (caller == context.resources.getString(R.string.bottom_nav_library_text)) {
            "MyLibrary Screen"
        } else if (caller == context.resources.getString(R.string.bottom_nav_search_text)) {
            "Search Screen"
        } else if (caller == context.resources.getString(R.string.view_all_text)) {
            "View All Screen"
        } else if (caller == "notification") {
            "App Window"
        } else if (caller == "BookOverView") {
            "Book Preview"
        } else if (caller == "From Share") {
            // The only branch that returns a shared constant, so the share source name stays in
            // step with other uses of GAConstants.
            GAConstants.Property.FROM_SHARE_SOURCE
        } else {
            "Discovery Banner"
        }
    }

    /**
     * Records both the category and the supplied source, so the same category can be told apart
     * across entry points.
     */
    fun logCategoryViewAllClickedEvent(context: Context, categoryName: String, source: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Category ViewAll Selected"
        analyticsEvent.addEventProperty("Category Name", categoryName)
        analyticsEvent.addEventProperty("source", source)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    fun logCategoryCollapsedEvent(context: Context, categoryName: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Category Collapsed"
        analyticsEvent.addEventProperty("Category Name", categoryName)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * signup_source is read even without a stored account; whatever signupSource returns then is
     * sent.
     */
    fun logAudioPlaybackRateChangedEvent(context: Context, rate: Float) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Audio Playback Rate Changed"
        analyticsEvent.addEventProperty("PlaybackRate", rate)
        analyticsEvent.addEventProperty("signup_source", UserAccountPrefsHelper.getInstance(context).signupSource)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * isAutoPlayed picks "Audio Timeout" over the button-click name. The Screen property is added
     * only for a manual click with a non-null caller, and only when a book is given.
     */
    fun logAudioScreenEvent(context: Context, selectedBook: BooksItem?, isAutoPlayed: Boolean, caller: String?) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = if (isAutoPlayed) "Audio Timeout" else "AudioBook button clicked"
        selectedBook?.let {
            analyticsEvent.addEventProperty("BookId", it.bookId)
            analyticsEvent.addEventProperty("Author", it.authorName)
            analyticsEvent.addEventProperty("Category", it.categoryName)
            analyticsEvent.addEventProperty("Summary", it.summaryType)
            analyticsEvent.addEventProperty("Title", it.title)
            analyticsEvent.addEventProperty("signup_source", UserAccountPrefsHelper.getInstance(context).signupSource)
            analyticsEvent.addEventProperty("Provider", it.providerName ?: "")
            analyticsEvent.addEventProperty(GAConstants.Property.LAST_ACTIVE, Calendar.getInstance().time.toString())

            // An auto-played session has no tapped screen, so Screen is left out even when a
            // caller is supplied.
            if (!isAutoPlayed && caller != null) {
                analyticsEvent.addEventProperty("Screen", getBookSource(context, caller))
            }
        }

        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The theme name is sent under the same ReadingColor key that
     * updateThemePropertiesForAnalytics uses for the numeric colour.
     */
    fun logThemeColorEvent(context: Context, themeName: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Reading Color Changed"
        analyticsEvent.addEventProperty("ReadingColor", themeName)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The font size is sent as an Int under ReadingScale, while the profile property of the same
     * name comes from the theme's fontSize.
     */
    fun logReadScaleChangedEvent(context: Context, fontSize: Int) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Reading Scale Changed"
        analyticsEvent.addEventProperty("ReadingScale", fontSize)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Brightness goes out as an Int here; the theme profile property under the same key is a
     * Float.
     */
    fun logScreenBrightnessChangedEvent(context: Context, brightnessValue: Int) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Screen Brightness Changed"
        analyticsEvent.addEventProperty("Brightness", brightnessValue)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    fun logShowAllPlansClickedEvent(context: Context) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Show All Plans Clicked"
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    fun logAccountScreenLetUsKnowClickEvent(context: Context) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Account screen Let us know clicked"
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * signup_source and the last-active time are added only when an account is stored, so
     * anonymous opens carry just the event name.
     */
    fun logAppOpenedEvent(context: Context) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "App Opened"
        if (UserAccountPrefsHelper.getInstance(context).userAccount != null) {
            analyticsEvent.addEventProperty("signup_source", UserAccountPrefsHelper.getInstance(context).signupSource)
            analyticsEvent.addEventProperty(GAConstants.Property.LAST_ACTIVE, Calendar.getInstance().time.toString())
        }
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Audio counterpart of logEBookSectionReadEvent. Book fields are optional, and the progress
     * properties are always sent, with the track title as the section.
     */
    fun logAudioBookSectionListenEvent(context: Context, selectedBook: BooksItem?, progress: Float,
                                       sectionCount: Int, position: Int, trackTitle: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Audiobook section listened"
        selectedBook?.let {
            analyticsEvent.addEventProperty("Author", it.authorName)
            analyticsEvent.addEventProperty("BookId", it.bookId)
            analyticsEvent.addEventProperty("Category", it.categoryName)
            analyticsEvent.addEventProperty("Summary", it.summaryType)
            analyticsEvent.addEventProperty("Title", it.title)
            analyticsEvent.addEventProperty("Provider", it.providerName ?: "")
        }
        analyticsEvent.addEventProperty("percentComplete", progress)
        analyticsEvent.addEventProperty("sectionCount", sectionCount)
        analyticsEvent.addEventProperty("sectionIndex", position)
        analyticsEvent.addEventProperty("section", trackTitle)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The billing error code and message are forwarded unchanged.
     */
    fun logRestorePurchaseFailedEvent(context: Context, code: Int, message: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Restore purchase failed"
        analyticsEvent.addEventProperty("ErrorCode", code)
        analyticsEvent.addEventProperty("ErrorMessage", message)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    fun logPurchaseRestoredEvent(context: Context) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Purchase restored"
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Same properties as the restore failure, under the shared purchase-failed event name.
     */
    fun logPurchaseFailedEvent(context: Context, code: Int, message: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = GAConstants.EventName.PURCHASE_FAILED
        analyticsEvent.addEventProperty("ErrorCode", code)
        analyticsEvent.addEventProperty("ErrorMessage", message)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Records the chosen filter tab by index and title together with the query and its result
     * count, so each filter switch shows what it returned.
     */
    fun logSearchFilterChanged(context: Context, position: Int, tabTitle: String, queryText: String, resultCount: Int) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = GAConstants.EventName.SEARCH_FILTER_CHANGED
        analyticsEvent.addEventProperty("FilterIndex", position)
        analyticsEvent.addEventProperty("FilterTitle", tabTitle)
        analyticsEvent.addEventProperty(GAConstants.Property.SEARCH_QUERY, queryText)
        analyticsEvent.addEventProperty(GAConstants.Property.SEARCH_RESULTS_COUNT, resultCount)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Unlike logAppOpenedEvent, the last-active time is always attached here; only signup_source
     * depends on a stored account.
     */
    fun logAppInstalledEvent(context: Context) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = GAConstants.EventName.APP_INSTALLED
        analyticsEvent.addEventProperty(GAConstants.Property.LAST_ACTIVE, Calendar.getInstance().time.toString())
        if (UserAccountPrefsHelper.getInstance(context).userAccount != null) {
            analyticsEvent.addEventProperty("signup_source", UserAccountPrefsHelper.getInstance(context).signupSource)
        }
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Links the SKU to the screen the button was pressed on.
     */
    fun logSubscribeButtonClicked(context: Context, skuId: String, screenTitle: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Subscribe Button Clicked"
        analyticsEvent.addEventProperty(GAConstants.Property.PRODUCT, skuId)
        analyticsEvent.addEventProperty("Screen", screenTitle)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    fun logMarkAsFinishedEvent(context: Context, bookItem: BooksItem) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Mark As Finished"
        analyticsEvent.addEventProperty("Author", bookItem.authorName)
        analyticsEvent.addEventProperty("BookId", bookItem.bookId)
        analyticsEvent.addEventProperty("Category", bookItem.categoryName)
        analyticsEvent.addEventProperty("Provider", bookItem.providerName ?: "")
        analyticsEvent.addEventProperty("Summary", bookItem.summaryType)
        analyticsEvent.addEventProperty("Title", bookItem.title)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * purchaseTime is taken as epoch milliseconds. It is turned into a Date and stringified in the
     * device's default time zone before it is sent as the transaction date.
     */
    fun logSubscribedEvent(context: Context, skuId: String, amount: String, purchaseTime: Long) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Subscribed"
        analyticsEvent.addEventProperty(GAConstants.Property.PRODUCT, skuId)
        analyticsEvent.addEventProperty(GAConstants.Property.AMOUNT, amount)

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = purchaseTime
        analyticsEvent.addEventProperty(GAConstants.Property.TRANSACTION_DATE, "" + calendar.time)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Fans one payment out to four destinations: the app's own event (with Mixpanel tracking
     * switched on), Facebook, Branch and, when an account is stored, AppsFlyer. A zero amount
     * marks a trial on Facebook and Branch. The AppsFlyer trial choice instead depends on
     * getUserType.
     */
    fun logSubscriptionPaymentEvent(context: Context, skuId: String, amount: Float, isRenewing: Boolean,
                                    purchaseTime: Long, orderId: String, currencyCode: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Subscription Payment"
        analyticsEvent.addEventProperty(GAConstants.Property.PRODUCT, skuId)
        analyticsEvent.addEventProperty(GAConstants.Property.AMOUNT, amount)
        // The in-app product SKU gets "NA" for renewal; every other SKU gets 1 or 0 from
        // isRenewing.
        if (skuId == IRBillingManager.SKU_IN_APP_PROD1_ID) {
            analyticsEvent.addEventProperty(GAConstants.Property.RENEWAL, "NA")
        } else {
            analyticsEvent.addEventProperty(GAConstants.Property.RENEWAL, if (isRenewing) 1 else 0)
        }

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = purchaseTime
        analyticsEvent.addEventProperty(GAConstants.Property.TRANSACTION_DATE, "" + calendar.time)
        analyticsEvent.addEventProperty(GAConstants.Property.PLATFORM, "Android")
        // Set explicitly so this event is sent to Mixpanel whatever AnalyticsEvent defaults to.
        analyticsEvent.shouldTrackMixpanel = true
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)

        val logger = AppEventsLogger.newLogger(context)
        val params = Bundle()
        params.putString("fb_content_id", skuId)
        // Facebook receives the amount as its Float text, for example 4.99F becomes "4.99",
        // together with the raw currency code, which may be empty.
        params.putString("_valueToSum", amount.toString())
        params.putString("fb_currency", currencyCode)
        // A zero amount selects StartTrial; any other amount, including a negative one, selects
        // Subscribe.
        if (amount == 0F) {
            logger?.logEvent("StartTrial", params)
        } else {
            logger?.logEvent("Subscribe", params)
        }
        val branchEventName = if (amount == 0F) BRANCH_STANDARD_EVENT.START_TRIAL else BRANCH_STANDARD_EVENT.SUBSCRIBE
        val branchCustomEventName = if (amount == 0F) "START_TRIAL" else "SUBSCRIBE"

        val branchEvent = BranchEvent(branchEventName)
        branchEvent.setCustomerEventAlias(branchCustomEventName)
        branchEvent.setDescription(skuId)
        // Only the Branch event falls back to USD when the currency code is empty. Facebook and
        // AppsFlyer get the code as supplied.
        val currencyType = CurrencyType.getValue(if (currencyCode.isNotEmpty()) currencyCode else "USD")
        branchEvent.setCurrency(currencyType)
        branchEvent.setRevenue(amount.toDouble())
        branchEvent.logEvent(context)


        val user = UserAccountPrefsHelper.getInstance(context).userAccount
        user?.let {
            // The trial decision reads the stored account, not the amount. An account labelled
            // AndroidTrailSubscribed gets af_start_trial, and any other label gets af_subscribe.
            val afEvent = if (getUserType(it).equals("AndroidTrailSubscribed", true)) {
                "af_start_trial"
            } else {
                "af_subscribe"
            }
            val af = hashMapOf<String, Any>("af_revenue" to amount,
                    "af_currency" to currencyCode,
                    "af_content_id" to skuId,
                    "af_order_id" to orderId)
            // The same value map is sent twice, first as the trial or subscribe event and then as
            // af_purchase, so each payment produces two AppsFlyer events.
            logAppsFlyerEvent(context, afEvent, af)
            logAppsFlyerEvent(context, "af_purchase", af)
        }
    }

    /**
     * Copies install attribution into people properties, but only for non-organic installs. Null
     * or empty data returns at once. A missing af_status counts as "Organic", and af_status is
     * compared ignoring case, so "non-organic" also matches.
     */
    fun trackAttributeMediaSource(context: Context, conversionData: Map<String, Any>?) {
        if (conversionData.isNullOrEmpty()) return

        val status = if (conversionData.containsKey("af_status")) {
            // toString() is used because the value is Any. A key present with a null value
            // therefore yields the text "null", which is not "Non-organic".
            conversionData["af_status"].toString()
        } else {
            "Organic"
        }
        if (status.equals("Non-organic", true)) {
            val media_source = conversionData["media_source"]
            val campaign = conversionData["campaign"]
            val af_keywords = conversionData["af_keywords"]
            val fb_ad_id = conversionData["ad_id"]
            val fb_ad_set = conversionData["adset"]
            val fb_ad_set_id = conversionData["adset_id"]
            val fb_ad_group = conversionData["adgroup"]
            val fb_ad_group_id = conversionData["adgroup_id"]

            // Each attribution field is renamed to a profile key and copied only when its value is
            // non-null. If none are present, an empty map is still passed to setPeopleProperties.
            val properties = HashMap<String, Any>()
            if (media_source != null) properties["MediaSource"] = media_source
            if (campaign != null) properties["Campaign"] = campaign
            if (af_keywords != null) properties["Keywords"] = af_keywords
            if (fb_ad_id != null) properties["FacebookAdId"] = fb_ad_id
            if (fb_ad_set != null) properties["FacebookAdSet"] = fb_ad_set
            if (fb_ad_set_id != null) properties["FacebookAdSetId"] = fb_ad_set_id
            if (fb_ad_group != null) properties["FacebookAdGroup"] = fb_ad_group
            if (fb_ad_group_id != null) properties["FacebookAdGroupId"] = fb_ad_group_id
            AnalyticsManager.getInstance(context).setPeopleProperties(properties)
        }
    }

    /**
     * Turns share-link parameters into event properties with sanitized keys. Every character in
     * the regex class becomes an underscore, and then a single leading underscore is dropped.
     * Example: "~feature" becomes "_feature" and then "feature". A key of "~~x" keeps one
     * underscore, becoming "_x".
     */
    fun logBranchShareInstallEvent(context: Context, shareUrlParams: HashMap<String?, String?>) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = GAConstants.EventName.BRANCH_SHARE_INSTALL

        for (key in shareUrlParams.keys) {
            // The doubled escapes in the Kotlin string leave a literal backslash inside the
            // character class, so backslashes are replaced too.
            var refParamsKey = key?.replace("[&#%~+.!’–^:,''\\\\?\\\\$]".toRegex(), "_")
            refParamsKey = if (refParamsKey?.startsWith("_") == true) {
                refParamsKey.substring(1, refParamsKey.length)
            } else {
                refParamsKey
            }
            // A null value is sent as an empty string; a null key produces no property at all.
            val value = shareUrlParams[key] ?: ""
            refParamsKey?.let {
                analyticsEvent.addEventProperty(refParamsKey, value)
            }
        }
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Push receipts bypass the LiveData pipeline and go straight to logOnlyFirebaseEvent.
     */
    fun logPushMessageReceivedEvent(context: Context, messageType: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = GAConstants.EventName.PUSH_MESSAGE_RECEIVED
        analyticsEvent.addEventProperty("Message Type", messageType)
        AnalyticsManager.getInstance(context).logOnlyFirebaseEvent(analyticsEvent)
    }

    /**
     * Taps on push messages take the same Firebase-only path as receipts, so neither depends on a
     * LiveData observer being active.
     */
    fun logPushTapEvent(context: Context, messageType: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = GAConstants.EventName.PUSH_MESSAGE_TAPPED
        analyticsEvent.addEventProperty("Message Type", messageType)
        AnalyticsManager.getInstance(context).logOnlyFirebaseEvent(analyticsEvent)
    }

    /**
     * totalCards comes from the book's own card count here. The card-level events below take it
     * from the caller's cardsSize.
     */
    fun logCardButtonClickEvent(context: Context, bookItem: BooksItem) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Card Button Tapped"
        analyticsEvent.addEventProperty("Author", bookItem.authorName)
        analyticsEvent.addEventProperty("BookId", bookItem.bookId)
        analyticsEvent.addEventProperty("Category", bookItem.categoryName)
        analyticsEvent.addEventProperty("Summary", bookItem.summaryType)
        analyticsEvent.addEventProperty("Title", bookItem.title)
        analyticsEvent.addEventProperty("totalCards", bookItem.bookCardsCount)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * isSwipedLeft true gives "Card Liked"; false gives "Card Passed" with the same properties.
     * Card Index is the caller's position, and category and summary come from the caller rather
     * than from the card.
     */
    fun logCardLikeEvent(context: Context, isSwipedLeft: Boolean, cardItem: CardsItem, categoryName: String, summaryType: String, position: Int, cardsSize: Int) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = if (isSwipedLeft) "Card Liked" else "Card Passed"
        analyticsEvent.addEventProperty("Author", cardItem.authorName)
        analyticsEvent.addEventProperty("BookId", cardItem.bookId)
        analyticsEvent.addEventProperty("Card Index", position)
        analyticsEvent.addEventProperty("Title", cardItem.title)
        analyticsEvent.addEventProperty("Category", categoryName)
        analyticsEvent.addEventProperty("Summary", summaryType)
        analyticsEvent.addEventProperty("book card id", cardItem.bookCardId)
        analyticsEvent.addEventProperty("totalCards", cardsSize)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Same as logCardLikeEvent except that the true case is named "Card Unliked". Both helpers
     * share the "Card Passed" name for false.
     */
    fun logCardUnLikeEvent(context: Context, isSwipedLeft: Boolean, cardItem: CardsItem, categoryName: String,
                           summaryType: String, position: Int, cardsSize: Int) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = if (isSwipedLeft) "Card Unliked" else "Card Passed"
        analyticsEvent.addEventProperty("Author", cardItem.authorName)
        analyticsEvent.addEventProperty("BookId", cardItem.bookId)
        analyticsEvent.addEventProperty("Card Index", position)
        analyticsEvent.addEventProperty("Title", cardItem.title)
        analyticsEvent.addEventProperty("Category", categoryName)
        analyticsEvent.addEventProperty("Summary", summaryType)
        analyticsEvent.addEventProperty("book card id", cardItem.bookCardId)
        analyticsEvent.addEventProperty("totalCards", cardsSize)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Replays carry the same card, position and deck-size properties as likes and passes.
     */
    fun logCardReplayEvent(context: Context, cardItem: CardsItem, categoryName: String, summaryType: String, position: Int, cardsSize: Int) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Card Replay"
        analyticsEvent.addEventProperty("Author", cardItem.authorName)
        analyticsEvent.addEventProperty("BookId", cardItem.bookId)
        analyticsEvent.addEventProperty("Card Index", position)
        analyticsEvent.addEventProperty("Title", cardItem.title)
        analyticsEvent.addEventProperty("Category", categoryName)
        analyticsEvent.addEventProperty("Summary", summaryType)
        analyticsEvent.addEventProperty("book card id", cardItem.bookCardId)
        analyticsEvent.addEventProperty("totalCards", cardsSize)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * A successful share is named "Card Shared" and records the app used. A tap without a
     * completed share keeps the other properties but leaves the app out.
     */
    fun logCardShareEvent(context: Context, isShareSuccess: Boolean, cardItem: CardsItem, appUsed: String, cardsSize: Int) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = if (isShareSuccess) "Card Shared" else "Card Share Button Tapped"
        analyticsEvent.addEventProperty("Author", cardItem.authorName)
        analyticsEvent.addEventProperty("BookId", cardItem.bookId)
        analyticsEvent.addEventProperty("Title", cardItem.title)
        analyticsEvent.addEventProperty("book card id", cardItem.bookCardId)
        analyticsEvent.addEventProperty("totalCards", cardsSize)
        if (isShareSuccess) {
            analyticsEvent.addEventProperty(GAConstants.Property.THIRD_PARTY_APP_USED, appUsed)
        }
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Mixpanel is turned off for list events. The viewer is the stored username, or "Anonymous"
     * when there is no account, and is sent separately from the list owner's name.
     */
    fun logListEvent(context: Context, eventName: String, currentPlayListInfoItem: PlayListInfoItem) {
        val userAccount = UserAccountPrefsHelper.getInstance(context).userAccount
        val userName = userAccount?.username ?: "Anonymous"
        val ownUserName = currentPlayListInfoItem.listOwnerName

        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.shouldTrackMixpanel = false
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("List Name", currentPlayListInfoItem.listName)
        analyticsEvent.addEventProperty("List User Name", ownUserName)
        analyticsEvent.addEventProperty("User Name", userName)
        analyticsEvent.addEventProperty("Likes", currentPlayListInfoItem.listLikesCount)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The likes count is sent only when eventName equals "List Deleted" exactly (case-sensitive).
     * Creation and any other name omit it. The owner name goes under "User Name".
     */
    fun logListCreateDeleteEvent(context: Context, eventName: String, listName: String, listOwnerName: String,
                                 likesCount: Long) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.shouldTrackMixpanel = false
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("List Name", listName)
        analyticsEvent.addEventProperty("User Name", listOwnerName)
        if (eventName.equals("List Deleted")) {
            analyticsEvent.addEventProperty("Likes", likesCount)
        }
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The flag picks the added or removed event name. All five text values are sent as given, and
     * Mixpanel tracking is disabled.
     */
    fun logTitleAddOrRemoveEvent(context: Context, isTitleAdded: Boolean, titleName: String, authorName: String,
                                 listName: String, listOwnerName: String, userName: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.shouldTrackMixpanel = false
        analyticsEvent.eventName = if (isTitleAdded) "Title Added to List" else "Title Removed from List"
        analyticsEvent.addEventProperty("Title", titleName)
        analyticsEvent.addEventProperty("Author", authorName)
        analyticsEvent.addEventProperty("List Name", listName)
        analyticsEvent.addEventProperty("List User Name", listOwnerName)
        analyticsEvent.addEventProperty("User Name", userName)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Shortcut for the "added" case that fills in the viewer from the stored account, using an
     * empty string when no account exists.
     */
    fun logAddedTitleToListEvent(context: Context, titleName: String, authorName: String, listName: String, listOwnerName: String) {
        logTitleAddOrRemoveEvent(context, true, titleName, authorName, listName, listOwnerName,
            UserAccountPrefsHelper.getInstance(context).userAccount?.username ?: "")
    }

    // A failed call reported as a non-fatal, tagged with where it happened.
    fun logCrashlytics(tag: String, error: String?) {
        // The key is set before recording so the non-fatal recorded next carries it. A Crashlytics
        // custom key stays set for later reports until it is overwritten.
        FirebaseCrashlytics.getInstance().setCustomKey("tag", tag)
        // A new Exception wraps the message, so the recorded stack trace points here rather than
        // at the original failure.
        FirebaseCrashlytics.getInstance().recordException(Exception(error))
    }

    /**
     * isModified selects "username updated" over "username created". The user id is sent under
     * "creator id".
     */
    fun logUsernameCreated(context: Context, userId: Long, username: String, isModified: Boolean) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = if (isModified) "username updated" else "username created"
        analyticsEvent.addEventProperty("creator id", userId)
        analyticsEvent.addEventProperty("username text", username)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The caller names the event. Both the viewing user and the profile's creator are sent, so
     * visits to one's own profile can be told apart.
     */
    fun logProfileSectionTapped(context: Context, eventName: String, userId: Long, creatorId: Long) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("user id", userId)
        analyticsEvent.addEventProperty("creator id", creatorId)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The caller passes every field, including the word count, which is sent as a String and
     * forwarded unchanged.
     */
    fun logCardCreate(context: Context, eventName: String, creatorId: Long, cardText: String,
                      titleName: String, authorName: String, label: String, cardWordCount: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("creator id", creatorId)
        analyticsEvent.addEventProperty("card text", cardText)
        analyticsEvent.addEventProperty("title name", titleName)
        analyticsEvent.addEventProperty("author name", authorName)
        analyticsEvent.addEventProperty("label", label)
        analyticsEvent.addEventProperty("card word count", cardWordCount)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The background colour is sent as the caller's text, with no conversion.
     */
    fun logCreateCardBg(context: Context, eventName: String, creatorId: Long, bgColor: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("creator id", creatorId)
        analyticsEvent.addEventProperty("background color", bgColor)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The label text is sent alongside the user id, stored under "creator id".
     */
    fun logNewLabelCreated(context: Context, userId: Long, labelText: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "new label created"
        analyticsEvent.addEventProperty("creator id", userId)
        analyticsEvent.addEventProperty("label text", labelText)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The user id goes under "user id" here, unlike the creator-id key used by the label events.
     */
    fun suggestionClicked(context: Context, userId: Long, labelValue: String, title: String, author: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = "Suggested Content Tapped"
        analyticsEvent.addEventProperty("user id", userId)
        analyticsEvent.addEventProperty("label", labelValue)
        analyticsEvent.addEventProperty("Title", title)
        analyticsEvent.addEventProperty("Author", author)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * One helper serves both follow and unfollow; only the caller's event name tells them apart.
     */
    fun logCreatorFollowUnFollow(context: Context, eventName: String, userId: Long, creatorId: Long) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("user id", userId)
        analyticsEvent.addEventProperty("creator id", creatorId)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The notification text is sent verbatim with the creator id.
     */
    fun logNotificationSent(context: Context, eventName: String, creatorId: Long, notificationText: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("creator id", creatorId)
        analyticsEvent.addEventProperty("notification text", notificationText)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The personal URL is sent as entered.
     */
    fun logUpsertPersonalUrl(context: Context, eventName: String, creatorId: Long, personalUrl: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("creator id", creatorId)
        analyticsEvent.addEventProperty("personal url", personalUrl)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The full name text is sent as entered, keyed to the creator.
     */
    fun logUpsertFullName(context: Context, eventName: String, creatorId: Long, fullName: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("creator id", creatorId)
        analyticsEvent.addEventProperty("full name text", fullName)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)

    }

    /**
     * The bio text is sent verbatim, with no trimming or length limit applied here.
     */
    fun logUpsertBio(context: Context, eventName: String, creatorId: Long, bioText: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("creator id", creatorId)
        analyticsEvent.addEventProperty("bio text", bioText)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Only the creator id is attached; no image data or reference is sent.
     */
    fun logUpsertProfilePhoto(context: Context, eventName: String, creatorId: Long) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("creator id", creatorId)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The source value is stored under "screen tapped on".
     */
    fun logCreateCardTapped(context: Context, eventName: String, creatorId: Long, source: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("creator id", creatorId)
        analyticsEvent.addEventProperty("screen tapped on", source)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Sends the book's title and author under the same Title and Author keys the catalogue events
     * use.
     */
    fun googleBookEventTapped(context: Context, eventName: String, userId: Long, bookTitle: String, bookAuthor: String) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("user id", userId)
        analyticsEvent.addEventProperty("Title", bookTitle)
        analyticsEvent.addEventProperty("Author", bookAuthor)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Sends the book fields under Book-prefixed keys rather than the plain keys used elsewhere,
     * along with the highlighted text and its word count as an Int.
     */
    fun highLightOptionEventTapped(context: Context, eventName: String, userId: Long, bookItem: BooksItem,
                                   cardText: String, cardWordCount: Int) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("user id", userId)
        analyticsEvent.addEventProperty("BookAuthor", bookItem.authorName)
        analyticsEvent.addEventProperty("BookCategory", bookItem.categoryName)
        analyticsEvent.addEventProperty("BookId", bookItem.bookId)
        analyticsEvent.addEventProperty("BookProvider", bookItem.providerName ?: "")
        analyticsEvent.addEventProperty("BookSummary", bookItem.summaryType)
        analyticsEvent.addEventProperty("BookTitle", bookItem.title)
        analyticsEvent.addEventProperty("card text", cardText)
        analyticsEvent.addEventProperty("card word count", cardWordCount)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Only the creator id is attached to the caller-named event.
     */
    fun deleteAccountEventTapped(context: Context, eventName: String, creatorId: Long) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("creator id", creatorId)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * toggleName serves as both the property key and its value. For example, "Following" yields
     * the pair Following=Following.
     */
    fun standAloneFollowingEventTapped(context: Context, eventName: String, toggleName: String, creatorId: Long) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("creator id", creatorId)
        analyticsEvent.addEventProperty(toggleName, toggleName)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Because intentCard has a default and is followed by the required userId, a call that omits
     * intentCard must pass userId by name. A null comment model sends empty strings for its ids.
     */
    fun likedAComment(context: Context, eventName: String, commentsModelClass: CommentsModelsClass?,
                      intentCard: CardsItem? = null, userId: Long) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("user id", userId)
        analyticsEvent.addEventProperty("Card ID", commentsModelClass?.cardId ?: "")
        analyticsEvent.addEventProperty("Comment ID", commentsModelClass?.id ?: "")
        // Author and Title come from the passed card when one is given. Otherwise they come from
        // the comment's embedded card, with empty strings when it is missing.
        if (intentCard == null) {
            analyticsEvent.addEventProperty("Author", commentsModelClass?.card?.authorName ?: "")
            analyticsEvent.addEventProperty("Title", commentsModelClass?.card?.title ?: "")
        } else {
            analyticsEvent.addEventProperty("Author", intentCard.authorName ?: "")
            analyticsEvent.addEventProperty("Title", intentCard.title ?: "")
        }
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The card id comes from the separate parameter, not from intentCard, so the caller must keep
     * the two consistent.
     */
    fun postAndDeleteComment(context: Context, intentCardId: String, eventName: String, intentCard: CardsItem, userId: Long) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("user id", userId)
        analyticsEvent.addEventProperty("Card ID", intentCardId)
        analyticsEvent.addEventProperty("Author", intentCard.authorName ?: "")
        analyticsEvent.addEventProperty("Title", intentCard.title ?: "")
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * The card id is taken directly from the comment, while the author and title fall back to
     * empty strings when the comment has no card.
     */
    fun deleteAComment(context: Context, commentsModelClass: CommentsModelsClass, eventName: String, userId: Long) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("user id", userId)
        analyticsEvent.addEventProperty("Card ID", commentsModelClass.cardId)
        analyticsEvent.addEventProperty("Author", commentsModelClass.card?.authorName ?: "")
        analyticsEvent.addEventProperty("Title", commentsModelClass.card?.title ?: "")
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Carries only the user id with the caller-named event.
     */
    fun onCommentsTabSelected(context: Context, eventName: String, userId: Long) {
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.eventName = eventName
        analyticsEvent.addEventProperty("user id", userId)
        AnalyticsManager.getInstance(context).liveDataForAnalyticsEvent.postValue(analyticsEvent)
    }

    /**
     * Forwards an event the caller has already built to the Firebase-only path, skipping the
     * LiveData stream.
     */
    fun logFragmentEvents(context: Context, event: AnalyticsEvent) {
        AnalyticsManager.getInstance(context).logOnlyFirebaseEvent(event)
    }
}
