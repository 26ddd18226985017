// Stand-in for Google sign-in's account: who signed in, with the ID token when one was asked for.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount(
    val id: String?,
    val email: String?,
    val displayName: String?,
    val idToken: String?
)
