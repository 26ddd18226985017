/*
 * Requests a password reset for the given email and returns the service's raw response.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider
import okhttp3.ResponseBody
import retrofit2.Response

suspend fun resetPassword(emailFromAccount: String): Response<ResponseBody> {
    return IRServiceProvider.userAccountService.resetPassword(emailFromAccount)
}
