/*
 * Exchanges a Google ID token for a session and, on success, fetches the user and experiment
 * assignments concurrently in the caller's scope. An HTTP 200 experiment response moves the
 * current session subject into unLinkSubjectId and stores the new subject. It then evaluates the
 * variants and syncs the user when an account email is known. The outcome is then published on the
 * main dispatcher through signInSucceeded or signInFailed, so the caller can run this off the main
 * thread.
 */
package co.oblatia.android.viewmodel

import android.util.Log

import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.GoogleSignInModel
import co.oblatia.android.model.GoogleSignInReqModel
import co.oblatia.android.model.ExperimentsResponse
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.ExperimentUtils

import java.net.HttpURLConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

internal suspend fun AccountFragViewModel.signInWithGoogle(scope: CoroutineScope, idToken: String) {
    val googleSignInReqModel = GoogleSignInReqModel(GoogleSignInModel(idToken))

    // Any result that is not Success takes the failure branch, and neither follow-up request is
    // made.
    when (val signInResponse = repository.signInWithGoogle(googleSignInReqModel)) {
        is IRNetworkResult.Success -> {
            //request user and experiments concurrently
            val signInUserScope = scope.async {
                requestUser()
            }

            val requestExperimentScope = scope.async {
                requestExperiments()
            }

            // Suspends until both requests finish, and the user result is published even when the
            // experiment request failed.
            val (userResult: IRNetworkResult,experimentResult: IRNetworkResult) = awaitAll(signInUserScope,requestExperimentScope)

            if (experimentResult is IRNetworkResult.Success && experimentResult.response.code() == HttpURLConnection.HTTP_OK) {
                val experimentRes = experimentResult.response.body() as? ExperimentsResponse
                Log.e("KPT", "AccountFragment signInWithGoogle requestExperimentsApi()--->" + experimentRes?.subject)
                // The old subject is saved before it is overwritten, so it stays available after
                // the new one is stored.
                SessionManagerHelper.getInstance().unLinkSubjectId = SessionManagerHelper.getInstance().subject
                SessionManagerHelper.getInstance().subject = experimentRes?.subject ?: ""
                ExperimentUtils.checkVariantForEachExperiment(getApplication(), experimentRes?.experiments)

                //sync the user once an account email is known
                if (UserAccountPrefsHelper.getInstance(getApplication()).emailFromAccount.isNotEmpty())
                    BookMoreOptionsHelper.getInstance(getApplication()).syncUser();
            }

            // Reached whether or not the experiment data was applied, so a successful Google
            // sign-in is reported even without experiments.
            withContext(Dispatchers.Main) {
                signInSucceeded(userResult)
            }

        }
        else -> {
            withContext(Dispatchers.Main) {
                signInFailed()
            }
        }

    }
}
