// Stand-in for Facebook's app events logger: the events service can't be reached here, so activateApp
// marks the app active and logged events are kept in memory.
package com.facebook.appevents

import android.app.Application
import android.content.Context
import android.os.Bundle

class AppEventsLogger private constructor() {
    fun logEvent(eventName: String, parameters: Bundle?) {
        loggedEvents.add(eventName to parameters?.let { Bundle(it) })
    }

    companion object {
        @JvmStatic
        var activatedApp: Application? = null
            private set

        @JvmStatic
        val loggedEvents = ArrayList<Pair<String, Bundle?>>()

        @JvmStatic
        fun activateApp(application: Application) {
            activatedApp = application
        }

        @JvmStatic
        fun newLogger(context: Context): AppEventsLogger = AppEventsLogger()
    }
}
