// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: FCM's servers can't be reached here, so
// the registration token is made on this machine, once per install: kept in the preferences of the
// process's current application (the real SDK has the application from its start-up provider) until
// deleteToken, after which the next request makes a new one.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val prefs
        get() = (Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context)
            .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)

    val token: Task<String>
        @Synchronized get() = Task.forResult(prefs.getString("token", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() })

    @Synchronized
    fun deleteToken(): Task<Void?> = Task.forResult<Void?>(null).also { prefs.edit().remove("token").apply() }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
