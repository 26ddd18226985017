/*
 * Forwards the string map to the user account service's sendUniqueIdForUser call and returns the
 * response parsed as a UserAccount.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.UserAccount
import co.oblatia.android.network.service.IRServiceProvider
import java.util.HashMap
import retrofit2.Response

suspend fun updateUIDForUser(bodyDataMap: HashMap<String, String>): Response<UserAccount> {
    return IRServiceProvider.userAccountService.sendUniqueIdForUser(bodyDataMap)
}
