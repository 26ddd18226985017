/*
 * Runs the Facebook login flow for AccountFragViewModel. It first asks the repository to create
 * the account from the Facebook token. It then fetches the user and the experiment subject in
 * parallel, stores the subject and experiment variants, records Facebook as the signup source, and
 * posts the user result on the main thread.
 */
package co.oblatia.android.viewmodel

import android.util.Log

import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.ExperimentsResponse
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.ExperimentUtils

import com.facebook.AccessToken

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Login with facebook account
 */
internal suspend fun AccountFragViewModel.loginWithFacebookAccount(
    scope: CoroutineScope,
    email: String,
    accessToken: AccessToken,
    firstName: String,
    lastName: String,
    id: String,
    fbExpiresDate: Long
) {
    // Both the email and the token string must be non-empty; otherwise the function returns with
    // no network call and no live-data update.
    if (email.isNotEmpty() && accessToken.token.isNotEmpty()) {
        val fbLoginResponse = repository.createAccThroughFacebookAccount(
            email, firstName, lastName, id, accessToken.token, fbExpiresDate
        )
        // Only a Success result goes on; any other result ends the flow silently, so observers
        // receive no login value.
        if (fbLoginResponse is IRNetworkResult.Success) {
            // Both requests start at once in the given scope, and awaitAll suspends until both
            // finish, rethrowing if either one throws.
            val userInfoCall =
                scope.async { repository.getUser() }
            val subjectCall =
                scope.async {  repository.getSessionAndSubjectIdWithExperimentAPI() }
            val (userInfoRequest, experimentCreateRequest) = awaitAll(
                userInfoCall, subjectCall
            )
            // Experiment data is applied only for a Success with HTTP code 200; otherwise it is
            // skipped, but the user result is still posted below.
            if (experimentCreateRequest is IRNetworkResult.Success && (experimentCreateRequest as IRNetworkResult.Success).response
                    .code() == 200
            ) {
                val experimentsResponse =
                    (experimentCreateRequest as IRNetworkResult.Success).response
                        .body() as? ExperimentsResponse
                Log.e("KPT", "AccountFragment View model dologin--->" + experimentsResponse?.subject)
                // A missing body or subject leaves an empty string as the session subject.
                SessionManagerHelper.getInstance().subject = experimentsResponse?.subject ?: ""
                ExperimentUtils.checkVariantForEachExperiment(
                    getApplication(),
                    experimentsResponse?.experiments
                )
                val emailFromAccount =
                    UserAccountPrefsHelper.getInstance(getApplication()).emailFromAccount
                // syncUser runs only when an account email is already saved in preferences.
                if (emailFromAccount.isNotEmpty()) {
                    BookMoreOptionsHelper.getInstance(getApplication())
                        .syncUser()
                }
            }
            // This runs whatever the experiment outcome, once both requests have finished.
            UserAccountPrefsHelper.getInstance(getApplication())
                .updateSignupSource(UserAccountPrefsHelper.SIGNUP_SOURCE.FACEBOOK.value)
            // Live data is updated on the main dispatcher, and userInfoRequest is passed on
            // whether or not it succeeded.
            withContext(Dispatchers.Main){
                updateLoginLiveDataValue(
                    AccountFragViewModel.AccountAction.SIGNUP_FACE_BOOK.name,
                    userInfoRequest
                )
            }

        }
    }
}
