// Stand-in for Firebase Instance ID: tokens come from Firebase's servers, which can't be reached here,
// so no token is available (null, as the real getToken() gives before one is fetched).
package com.google.firebase.iid

class FirebaseInstanceId private constructor() {
    val token: String?
        get() = null

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
