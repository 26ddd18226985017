/*
 * Sets up the application process. It stores a static instance, applies the saved dark-mode theme,
 * plants a release log tree, and starts crash reporting, AppsFlyer, Branch and Facebook app-event
 * logging. It then loads themes, saved cookies, experiments, book JSON and copy-string JSON into
 * the shared session. A connectivity receiver feeds the session's network observer for the whole
 * process lifetime. Analytics is initialised before the install check and the app-open event, and
 * both log through it. Filter and debug flags live here as plain in-memory state.
 */
package co.oblatia.android.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import co.oblatia.android.analytics.AnalyticsManager
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.DarkModeprefHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookTheme
import co.oblatia.android.utils.ReleaseLogTree
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import io.branch.referral.Branch
import timber.log.Timber

class OblatiaApp : Application() {
    private var showDebugView = false
    private var showFilterApplied = false
    override fun onCreate() {
        super.onCreate()
        // Set first so that later code can reach the app through OblatiaApp.instance; reading that
        // lateinit before this line throws UninitializedPropertyAccessException.
        instance = this
        DarkModeprefHelper.getInstance(this).appyTheme()
        Timber.plant(ReleaseLogTree())
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        initAppsFlyerSDK()
        initBranchSdk()
        AppEventsLogger.activateApp(this);
        // Notification channels exist only from API 26, which matches the @RequiresApi on
        // createNotifcationChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            createNotifcationChannel(notificationManager)
        }

        BookTheme.getInstance(this).parseThemes()
        // Restores the cookies persisted in account prefs into the in-memory session.
        val cookies =
            UserAccountPrefsHelper.getInstance(this).cookiesFromPrefs
        SessionManagerHelper.getInstance()
            .updateUserCookies(cookies)
        SessionManagerHelper.getInstance().loadSavedExperiments(this)
        SessionManagerHelper.getInstance().parseBooksJson(this)
        SessionManagerHelper.getInstance().parseCopyStringsJson(this)
        // observeForever has no lifecycle owner, so the session's network observer stays attached
        // for the life of the process; nothing here removes it.
        IRConnectivityReceiver(this).observeForever(
            SessionManagerHelper.getInstance()
                .networkObserver
        )
        // Falls back to an empty subject when no account is stored.
        SessionManagerHelper.getInstance().subject =
            UserAccountPrefsHelper.getInstance(this).userAccount?.subject ?: ""
        AnalyticsManager.getInstance(this).init()
        checkForAppInstalledEvent()
        AnalyticsUtils.logAppOpenedEvent(this)
    }

    private fun initBranchSdk() {

        Branch.getAutoInstance(this.applicationContext)
        Branch.getInstance(this).disableTracking(false);
        Branch.getAutoInstance(this).enableFacebookAppLinkCheck()

        Branch.setPlayStoreReferrerCheckTimeout(5000)
    }

    private fun initAppsFlyerSDK() {

        // These callbacks only log attribution data. On success, the possibly null conversion map
        // is also passed to AnalyticsUtils.trackAttributeMediaSource.
        val conversionListener: AppsFlyerConversionListener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: Map<String, Any>?) {

                conversionData?.forEach { (key, value) ->
                    Timber.d("conversion_attribute:  $key = $value")
                }

                AnalyticsUtils.trackAttributeMediaSource(this@OblatiaApp, conversionData)
            }

            override fun onConversionDataFail(errorMessage: String?) {
                Timber.d("error onAttributionFailure :  $errorMessage")
            }

            override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
                attributionData?.forEach {
                    Timber.d("onAppOpen_attribute: ${it.key} = ${it.value}")
                }
            }

            override fun onAttributionFailure(errorMessage: String?) {
                Timber.d("error onAttributionFailure :  $errorMessage")
            }
        }
        AppsFlyerLib.getInstance()
            .init("YOUR_APPSFLYER_DEV_KEY", conversionListener, this)
        AppsFlyerLib.getInstance().start(this)

    }

    private fun checkForAppInstalledEvent() {

        var buildversion = UserAccountPrefsHelper.getInstance(this).versionNoFromPrefs

        // The stored version is read before updateBuildVersionInfo overwrites it, and -1 means
        // none was stored. A stored 75 or higher only refreshes the version info. Anything else
        // also forces a theme update and logs an install event. For example, a stored 70 deletes
        // the messaging token and then requests a new one, while -1 only requests a token.
        if (buildversion != -1 && buildversion >= 75) {
            UserAccountPrefsHelper.getInstance(this).updateBuildVersionInfo()
        } else {
            UserAccountPrefsHelper.getInstance(this).updateBuildVersionInfo()
            BookTheme.getInstance(this).forceUpdateCurrentTheme()
            AnalyticsUtils.logAppInstalledEvent(this)
            if (buildversion !=-1){
                FirebaseMessaging.getInstance().deleteToken()
                FirebaseMessaging.getInstance().token.addOnSuccessListener {  }
            }
            else {
                FirebaseMessaging.getInstance().token.addOnSuccessListener {  }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createNotifcationChannel(notificationManager: NotificationManager) {

        val channel = NotificationChannel(
            CHANNEL_ID,
            "InstaCards",
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.description = ""

        // Sets whether notifications posted to this channel should display notification lights, on devices that support that feature.
        channel.enableLights(true)
        channel.lightColor = Color.WHITE
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Android calls onTerminate only in emulated processes, so on real devices these releases may
     * never run.
     */
    override fun onTerminate() {
        AnalyticsManager.getInstance(this).destroy()
        AudioPlayerHelper.getInstance(this).releaseExoplayer()
        super.onTerminate()
    }

    fun setFilterStatus(showFilterApplied: Boolean) {
        this.showFilterApplied = showFilterApplied
    }

    /**
     * This property and setFilterStatus write the same field. The setter's JVM name is changed to
     * updateFilterStatus so it does not clash with the explicit setFilterStatus method.
     */
    var filterStatus: Boolean
        get() = showFilterApplied
        @JvmName("updateFilterStatus") set(value) = setFilterStatus(value)

    /**
     * Neither flag is persisted, so both start as false in each new process.
     */
    var debugView: Boolean
        get() = showDebugView
        set(showDebugView) {
            this.showDebugView = showDebugView
        }

    companion object {
        /**
         * Channel id given to the notification channel; notifications must name this id to post to
         * it.
         */
        private const val CHANNEL_ID = "Oblatia"
        lateinit var instance: OblatiaApp
    }
}
