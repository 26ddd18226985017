/*
 * Sends logout through the shared user account service and returns the raw response unchecked, so
 * callers must run it from a coroutine.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider
import okhttp3.ResponseBody
import retrofit2.Response

suspend fun logout(): Response<ResponseBody> {
    return IRServiceProvider.userAccountService.logout()
}
