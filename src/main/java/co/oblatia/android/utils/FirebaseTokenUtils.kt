package co.oblatia.android.utils

import android.content.Context
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.SessionAccountRepository
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Obtaining FCM token for by user unique device token
 * and posting the same to backend to in sync with client
 * push notifications
 */
object FirebaseTokenUtils {

    /**
     * Getting user device unique token
     */
    fun fetchFcmToken(): String {
        var fcmToken = ""
        try {
            fcmToken = Tasks.await(FirebaseMessaging.getInstance().token) ?: ""
        } catch (e: Exception) {
        }
        return fcmToken
    }

    /**
     * Obtained fcm token will be posted to the backend
     */
    suspend fun sendFcmToken(context: Context,
                             fcmToken: String,
                             unLinkObjectId : String) {
        // The repository is created on first use in the request below, once per call.
        val repository by lazy { SessionAccountRepository() }
        val params = HashMap<String, String>()
        params[NetworkConstants.KEY_FCM_TOKEN] = fcmToken
        // The unlink id is sent under a literal key that is not in NetworkConstants.
        params["unlink_subject_id"] = unLinkObjectId
        val result = repository.sendFcmToken(params)
        when (result) {
            is IRNetworkResult.Requesting -> {
            }
            is IRNetworkResult.Success -> {
                // Only an HTTP 200 stores the token in preferences; other success codes,
                // Requesting and Failure leave the stored token unchanged.
                if (result.response.code() == 200) {
                    // Updating fcm to user preferences
                    UserAccountPrefsHelper.getInstance(context).updateFcmToken(fcmToken)
                }
            }
            is IRNetworkResult.Failure -> {

            }
        }
    }
}
