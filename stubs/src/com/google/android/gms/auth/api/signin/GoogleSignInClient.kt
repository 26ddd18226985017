// Stand-in for Google sign-in's client. Google's sign-in service can't be reached here: the sign-in
// intent leads to no account (see GoogleSignIn), and signing out or revoking access forgets the
// signed-in account.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task

class GoogleSignInClient internal constructor(private val context: Context, val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage(context.packageName)

    fun signOut(): Task<Void?> {
        GoogleSignIn.signedInAccount = null
        return Task.forResult(null)
    }

    fun revokeAccess(): Task<Void?> {
        GoogleSignIn.signedInAccount = null
        return Task.forResult(null)
    }
}
