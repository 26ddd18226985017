// Stand-in for Google sign-in's options: what the app asks sign-in for (an ID token for a server
// client id, the email).
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(
    val serverClientId: String?,
    val isIdTokenRequested: Boolean,
    val isEmailRequested: Boolean
) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var idToken = options.isIdTokenRequested
        private var email = options.isEmailRequested

        fun requestIdToken(serverClientId: String): Builder {
            this.serverClientId = serverClientId
            idToken = true
            return this
        }

        fun requestEmail(): Builder {
            email = true
            return this
        }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(serverClientId, idToken, email)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false, false)
    }
}
