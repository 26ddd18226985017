/*
 * Sends analytics events and user properties to Mixpanel for one client id. Construction
 * identifies that id to Mixpanel's event and people profiles, sets the Firebase push token and
 * tags Branch requests with it; dispatchEvent then copies event properties into a JSONObject and
 * tracks it by name.
 */
package co.oblatia.android.analytics

import android.content.Context

import co.oblatia.android.analytics.event.AnalyticsEvent

import com.google.firebase.iid.FirebaseInstanceId
import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.branch.referral.Branch

import org.json.JSONObject

class MixPanelDispatcher(val context: Context, val clientUniqueId: String) : AnalyticsDispatcher {
    private var mixPanelApi: MixpanelAPI = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN")


    init {
        mixPanelApi.let {
            it.identify(clientUniqueId)
            mixPanelApi.people.identify(clientUniqueId)
            mixPanelApi.people.setPushRegistrationId(FirebaseInstanceId.getInstance().token)
            // Branch requests carry the same id that Mixpanel uses as the distinct id.
            Branch.getInstance(context).setRequestMetadata("\$mixpanel_distinct_id", clientUniqueId)
        }
    }

    /**
     * Should dispatch all the pending events immediately
     * And flush all the messages
     */
    fun destroy(){
        /**
         * Stops all scheduled network calls and flushes the buffered messages to the servers.
         */
        mixPanelApi.flush()
    }

    fun setSuperProperties(superPropertiesMap : Map<String,Any>){
        // Sets each super property only if it is not already registered, so existing values are
        // kept.
        mixPanelApi.registerSuperPropertiesOnceMap(superPropertiesMap)
    }

    fun setPeopleProperties(peoplePropertiesMap : Map<String,Any>){
        mixPanelApi.people.setMap(peoplePropertiesMap)
    }

    fun reset(){
        // Clears Mixpanel's stored identity and properties, then constructing a dispatcher re-runs
        // the init identify steps for the same id.
        mixPanelApi.reset()
        MixPanelDispatcher(context,clientUniqueId)
    }

    fun clearProperties() {
        mixPanelApi.clearSuperProperties()
    }

    override fun dispatchEvent(analyticsEvent: AnalyticsEvent,applicationId: String) {
        val jsonObject  = JSONObject()
        // Null or empty properties skip the copy, so the event is tracked with an empty
        // JSONObject.
        if (!analyticsEvent.eventProperties.isNullOrEmpty()){
            for (key in analyticsEvent.eventProperties!!.keys){
                jsonObject.put(key,analyticsEvent.eventProperties!![key])
            }
        }

        mixPanelApi.track(analyticsEvent.eventName,jsonObject)
    }

    fun updatePushRegistrationId(token: String) {
        mixPanelApi.people.setPushRegistrationId(token)
    }
}
