/*
 * Sends events and user properties to Firebase Analytics, replacing spaces with underscores in
 * event names and keys. The constructor and clearAllUserProperties both set the user id plus the
 * client id, manufacturer and model user properties, so the two must stay in step.
 */
package co.oblatia.android.analytics

import android.content.Context
import android.os.Build
import android.os.Bundle
import co.oblatia.android.analytics.event.AnalyticsEvent
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseDispatcher(val context: Context, val clientUniqueId: String) : AnalyticsDispatcher {

    private var firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    init {
        firebaseAnalytics.setUserId(clientUniqueId)
        firebaseAnalytics.setUserProperty(AnalyticsDispatcher.CLIENT_ID, clientUniqueId)
        firebaseAnalytics.setUserProperty(AnalyticsDispatcher.DEVICE_MANUFACTURER, Build.MANUFACTURER)
        firebaseAnalytics.setUserProperty(AnalyticsDispatcher.DEVICE_MODEL, Build.MODEL)
    }

    override fun dispatchEvent(analyticsEvent: AnalyticsEvent,applicationId:String) {
        val eventParams = Bundle()
        val evenProperties = analyticsEvent.eventProperties
        var value:String
        // Keys are normalised, so "item id" becomes "item_id". If two keys normalise to the same
        // string, only the later value is kept.
        if (!evenProperties.isNullOrEmpty()) {
            for (key in evenProperties.keys) {
                value = key.replace(" ", "_")
                eventParams.putSerializable(value,evenProperties[key])
            }
        }
        var eventName = ""
        if (analyticsEvent.eventName.isNotEmpty()) {
            eventName = analyticsEvent.eventName.replace(" ", "_")
            // This is written after the properties, so a property keyed event_name is overwritten
            // by the normalised event name.
            eventParams.putString(AnalyticsDispatcher.EVENT_NAME, eventName)
        }
        firebaseAnalytics.logEvent(eventName,eventParams)
    }


    fun setAsUserProperties(properties: Map<String, Any>) {
        for (entry in properties.entries) {
            // Matching is case-sensitive: exactly "email" or "User" is skipped, while "Email" is
            // still sent.
            if (entry.key.equals("email", false)
                || entry.key.equals("User")
            ) continue
            if (entry.key.isNotEmpty()) {
                val key = entry.key.replace(" ", "_")
                // Values are converted to strings, so 42 becomes "42".
                firebaseAnalytics.setUserProperty(key, "" + entry.value)
            }
        }
    }

    fun clearAllUserProperties() {
        // The identity is applied again after the reset, matching the init block.
        firebaseAnalytics.resetAnalyticsData()
        firebaseAnalytics.setUserId(clientUniqueId)
        firebaseAnalytics.setUserProperty(AnalyticsDispatcher.CLIENT_ID, clientUniqueId)
        firebaseAnalytics.setUserProperty(AnalyticsDispatcher.DEVICE_MANUFACTURER, Build.MANUFACTURER)
        firebaseAnalytics.setUserProperty(AnalyticsDispatcher.DEVICE_MODEL, Build.MODEL)
    }

}
