/*
 * Calls cardService.unFollowOtherUser with the login id and returns the Response wrapping an
 * unparsed ResponseBody.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider
import okhttp3.ResponseBody
import retrofit2.Response

internal suspend fun unFollowOtherUser(loginId: Long): Response<ResponseBody> =
    IRServiceProvider.cardService.unFollowOtherUser(loginId)
