/*
 * Fans analytics events out to a process-wide list of backend dispatchers that init() builds from
 * a colon-separated list of supported backends. Events arrive either by direct calls or by posting
 * to liveDataForAnalyticsEvent, whose observer forwards them to dispatchEvent. User properties and
 * resets go only to the Firebase dispatcher, while push tokens and teardown go only to Mixpanel
 * ones. init() must run before anything is sent, because until then the dispatcher list is empty
 * and every call does nothing.
 */
package co.oblatia.android.analytics

import android.content.Context
import androidx.lifecycle.Observer
import co.oblatia.android.analytics.event.AnalyticsEvent
import co.oblatia.android.app.QueueLiveData
import co.oblatia.android.helper.SessionManagerHelper

class AnalyticsManager private constructor(val context: Context) {
    var liveDataForAnalyticsEvent: QueueLiveData<AnalyticsEvent> = QueueLiveData()
    /**
     * Filled by init(), which adds Firebase before Mixpanel, so that is the order in which each
     * event reaches them.
     */
    var dispatchers = ArrayList<AnalyticsDispatcher>(2)


    /**
     * Filled on the first lookup and reused afterwards, including when clearAllProperties() runs
     * init() again.
     */
    private var supportedAnalytics: Array<String>? = null

    fun init() {
        // The session subject becomes the client id that each new dispatcher is created with.
        val clientCompositeId = SessionManagerHelper.getInstance().subject
        if (hasAnalyticsSupport(ANALYTICS_FIREBASE)) {
            dispatchers.add(FirebaseDispatcher(context, clientCompositeId))
        }
        if (hasAnalyticsSupport(ANALYTICS_MIXPANEL)) {
            dispatchers.add(MixPanelDispatcher(context, clientCompositeId))
        }
        // observeForever ties the observer to no lifecycle, so events posted at any time are
        // forwarded.
        liveDataForAnalyticsEvent.observeForever(analyticsObserver)
    }


    fun updateMixPanelPushToken(token: String) {
        for (dispatcher in dispatchers) {
            if (dispatcher is MixPanelDispatcher) {
                dispatcher.updatePushRegistrationId(token)
            }
        }
    }


    private val analyticsObserver = Observer<AnalyticsEvent> { this.dispatchEvent(it) }


    private fun hasAnalyticsSupport(analyticsName: String): Boolean {
        if (supportedAnalytics == null) {
            supportedAnalytics = getSupportedAnalytics()
        }
        if (supportedAnalytics!!.isNotEmpty()) {
            for (supportedAnalytic in supportedAnalytics!!) {
                // The match ignores case, so an entry of "Firebase" would still enable the
                // firebase dispatcher.
                if (supportedAnalytic.equals(
                        analyticsName,
                        true
                    )
                ) {
                    return true
                }
            }
        }
        return false
    }


    private fun getSupportedAnalytics(): Array<String> {
        if ("firebase:mixpanel".isNotEmpty()) {
            AnalyticsUtils.saveSupportedAnalytics(context, "firebase:mixpanel")
            // Splits into ["firebase", "mixpanel"]; init() adds a dispatcher for each.
            return "firebase:mixpanel".split(":").toTypedArray()
        } else {
            return arrayOf(ANALYTICS_FIREBASE)
        }
    }
    fun logOnlyFirebaseEvent(analyticsEvent: AnalyticsEvent){
        for (dispatcher in dispatchers) {
            if (dispatcher is FirebaseDispatcher) {
                dispatcher.dispatchEvent(analyticsEvent,"co.oblatia.android")
            }
        }
    }

    /**
     * Every dispatcher receives the event, tagged with the fixed application id.
     */
    fun dispatchEvent(event: AnalyticsEvent) {
        for (dispatcher in dispatchers) {
                dispatcher.dispatchEvent(event,"co.oblatia.android")
        }
    }

    /**
     * Super properties are applied only as Firebase user properties, and Mixpanel dispatchers are
     * skipped.
     */
    fun setSuperProperties(superProp: Map<String, Any>) {
        for (dispatcher in dispatchers) {
            if (dispatcher is FirebaseDispatcher) {
                dispatcher.setAsUserProperties(superProp)
            }
        }
    }

    /**
     * This takes the same Firebase-only path as setSuperProperties, so both maps share one
     * user-property space and a shared key keeps whichever value was set last.
     */
    fun setPeopleProperties(peopleProp: Map<String, Any>) {
        for (dispatcher in dispatchers) {
            if (dispatcher is FirebaseDispatcher) {
                dispatcher.setAsUserProperties(peopleProp)
            }
        }
    }

    fun clearAllProperties() {
        for (dispatcher in dispatchers) {
            if (dispatcher is FirebaseDispatcher) {
                dispatcher.clearAllUserProperties()
            }
        }
        // Rebuilding through init() picks up the current session subject as the new client id.
        dispatchers.clear()
        init()
    }

    fun destroy() {
        for (dispatcher in dispatchers) {
            // Only Mixpanel dispatchers are torn down, and the dispatcher list itself is left as
            // it is.
            if (dispatcher is MixPanelDispatcher) dispatcher.destroy()
        }
    }

    companion object {
        val ANALYTICS_FIREBASE = "firebase"
        val ANALYTICS_MIXPANEL = "mixpanel"

        @Volatile
        private var INSTANCE: AnalyticsManager? = null

        /**
         * Get the singleton instance for this class AnalyticsManager.
         * <p>
         * {@link: AnalyticsManager#init()} must be called on it before events are dispatched.
         *
         * @return the singleton instance of this class
         */
        fun getInstance(context: Context): AnalyticsManager {
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) {
                        // The context from the first call is kept, and contexts passed on later
                        // calls are ignored.
                        INSTANCE = AnalyticsManager(context)
                    }
                }
            }
            return INSTANCE!!

        }
    }
}
