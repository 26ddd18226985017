// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: a registration token comes from FCM's
// servers, which can't be reached here, so getting the token fails as it does offline
// (SERVICE_NOT_AVAILABLE); deleting it succeeds, as there is none.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.io.IOException

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Task.forException(IOException("SERVICE_NOT_AVAILABLE"))

    fun deleteToken(): Task<Void?> = Task.forResult(null)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
