// Stand-in for Firebase Crashlytics: no crash-reporting service is reachable here, so the reports the
// app hands over (custom keys and non-fatal exceptions) are kept in memory while collection is enabled.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    var isCrashlyticsCollectionEnabled = true
        private set
    val customKeys = LinkedHashMap<String, Any>()
    val recordedExceptions = ArrayList<Throwable>()

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        isCrashlyticsCollectionEnabled = enabled
    }

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    fun setCustomKey(key: String, value: Int) {
        customKeys[key] = value
    }

    fun recordException(throwable: Throwable) {
        if (isCrashlyticsCollectionEnabled) recordedExceptions.add(throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
