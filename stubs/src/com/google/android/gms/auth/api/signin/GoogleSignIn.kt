// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin.GoogleSignIn). Google's sign-in
// service can't be reached here, so there is no signed-in account unless a test sets
// signedInAccount; the result of a sign-in intent is that account, or a cancelled sign-in
// (ApiException 12501) when there is none.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    internal const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    var signedInAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = signedInAccount

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(activity, options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val account = signedInAccount
        return if (account != null) Task.forResult(account)
        else Task.forException(ApiException(SIGN_IN_CANCELLED, "sign-in cancelled"))
    }
}
