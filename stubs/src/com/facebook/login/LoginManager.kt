// Stand-in for the Facebook SDK's LoginManager. Facebook can't be reached here to log in, so a login
// succeeds only with the token a test handed over with giveTokenToNextLogin (which then becomes the
// current AccessToken, as after a real login) or with the current AccessToken, and is cancelled
// otherwise; the result goes to the callbacks registered with registerCallback. logOut drops the token.
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

class LoginManager private constructor() {
    private val callbacks = LinkedHashMap<CallbackManager, FacebookCallback<LoginResult>>()
    private var nextToken: AccessToken? = null

    /** What Facebook's login screen would hand back to the next login: only a test calls this. */
    fun giveTokenToNextLogin(token: AccessToken?) {
        nextToken = token
    }

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>?) {
        if (callbackManager == null || callback == null) return
        callbacks[callbackManager] = callback
    }

    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>?) =
        logIn(null, permissions)

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>?) =
        logIn(null, permissions)

    fun logInWithReadPermissions(fragment: Fragment, callbackManager: CallbackManager, permissions: Collection<String>) =
        logIn(callbackManager, permissions)

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    private fun logIn(callbackManager: CallbackManager?, permissions: Collection<String>?) {
        val targets = if (callbackManager != null) listOfNotNull(callbacks[callbackManager]) else callbacks.values.toList()
        val token = nextToken?.also { AccessToken.setCurrentAccessToken(it) } ?: AccessToken.getCurrentAccessToken()
        nextToken = null
        Handler(Looper.getMainLooper()).post {
            for (callback in targets) {
                if (token != null && !token.isExpired) {
                    val asked = permissions?.toSet() ?: emptySet()
                    val granted = token.permissions?.toSet() ?: emptySet()
                    callback.onSuccess(LoginResult(token, asked.intersect(granted), asked - granted))
                } else {
                    callback.onCancel()
                }
            }
        }
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
