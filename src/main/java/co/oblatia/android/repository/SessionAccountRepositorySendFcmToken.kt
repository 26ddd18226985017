/*
 * Passes the FCM token map to the user account service unchanged and returns its raw response
 * body.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider
import java.util.HashMap
import okhttp3.ResponseBody
import retrofit2.Response

suspend fun sendFcmToken(fcmMap: HashMap<String, String>): Response<ResponseBody> {
    return IRServiceProvider.userAccountService.sendFcmToken(fcmMap)
}
