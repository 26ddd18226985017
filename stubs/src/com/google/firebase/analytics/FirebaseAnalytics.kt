// Stand-in for Firebase Analytics: no analytics service is reachable here, so the user id, user
// properties and events the app hands over are kept in memory (resetAnalyticsData clears them).
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    var userId: String? = null
        private set
    val userProperties = LinkedHashMap<String, String?>()
    val loggedEvents = ArrayList<Pair<String, Bundle?>>()

    fun setUserId(id: String?) {
        userId = id
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(name to params?.let { Bundle(it) })
    }

    fun resetAnalyticsData() {
        userId = null
        userProperties.clear()
        loggedEvents.clear()
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
