// Stand-in for the Facebook SDK's CallbackManager, which takes the activity results of Facebook's
// login screen. No such screen runs here (LoginManager answers at once), so no result is its own.
package com.facebook

import android.content.Intent

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = object : CallbackManager {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
        }
    }
}
