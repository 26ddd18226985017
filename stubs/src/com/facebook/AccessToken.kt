// Stand-in for the Facebook SDK's AccessToken. Facebook login can't reach Facebook here, so there is
// no current token unless a test sets one with setCurrentAccessToken.
package com.facebook

import java.util.Date

class AccessToken(
    val token: String,
    val applicationId: String,
    val userId: String,
    val permissions: Collection<String>?,
    val expires: Date,
    val dataAccessExpirationTime: Date
) {
    val isExpired: Boolean
        get() = Date().after(expires)

    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = current

        @JvmStatic
        fun setCurrentAccessToken(accessToken: AccessToken?) {
            current = accessToken
        }
    }
}
