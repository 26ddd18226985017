// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message read from the extras of the intent
// that delivers it (data keys, and the notification's title and body under "gcm.notification.*"), or
// built by the app with Builder.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    val data: Map<String, String>
        get() {
            val map = LinkedHashMap<String, String>()
            for (key in bundle.keySet()) {
                if (key.startsWith("google.") || key.startsWith("gcm.") || key == "from" || key == "collapse_key") continue
                val value = bundle.get(key)
                if (value is String) map[key] = value
            }
            return map
        }

    val from: String?
        get() = bundle.getString("from")

    val notification: Notification?
        get() = if (bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body"))
            Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body"))
        else null

    class Notification(val title: String?, val body: String?)

    class Builder(to: String) {
        private val bundle = Bundle().apply { putString("google.to", to) }

        fun addData(key: String, value: String?): Builder {
            bundle.putString(key, value)
            return this
        }

        fun build(): RemoteMessage = RemoteMessage(Bundle(bundle))
    }
}
