/*
 * Unlinks a Facebook account by id through the service's unlinkFBAccount call and returns its raw
 * response.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider
import okhttp3.ResponseBody
import retrofit2.Response

suspend fun unLinkWithFacebookAccount(facebookId: String): Response<ResponseBody> {
    return IRServiceProvider.userAccountService.unlinkFBAccount(facebookId)
}
