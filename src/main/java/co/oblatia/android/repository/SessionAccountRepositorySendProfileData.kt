/*
 * Sends profile fields as a string-keyed map to the user account service and returns the response
 * parsed as UserProfileMain.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.UserProfileMain
import co.oblatia.android.network.service.IRServiceProvider
import java.util.HashMap
import retrofit2.Response

suspend fun sendProfileData(userAccount: HashMap<String, Any>): Response<UserProfileMain> {
    return IRServiceProvider.userAccountService.sendProfileData(userAccount)
}
