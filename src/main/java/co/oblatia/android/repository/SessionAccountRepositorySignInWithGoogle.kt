/*
 * Forwards the Google sign-in request model to the user account service and returns the response,
 * whose body parses as a UserAccount.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.GoogleSignInReqModel
import co.oblatia.android.model.UserAccount
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

suspend fun signInWithGoogle(requestModel: GoogleSignInReqModel): Response<UserAccount> {
    return IRServiceProvider.userAccountService.signInWithGoogle(requestModel)
}
