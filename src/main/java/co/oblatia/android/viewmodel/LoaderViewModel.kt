/*
 * Fetches session and experiment data, applies it, then starts follow-up loading and exposes
 * results through LiveData. requestExperimentsApi runs on the IO dispatcher: on an HTTP 200 it
 * stores the subject id in the session singleton, checks experiment variants, enqueues a
 * background worker, loads suggested books and syncs the user if an account email exists. Each
 * LiveData value is set on the main dispatcher.
 */
package co.oblatia.android.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.ExperimentsResponse
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.repository.BaseRepository
import co.oblatia.android.repository.SessionAccountRepository
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.worker.AppServiceWorker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

class LoaderViewModel(application: Application) : AndroidViewModel(application) {

    private val repository by lazy { SessionAccountRepository() }

    private val repositorySuggestion by lazy { BaseRepository() }

    private val workManager = WorkManager.getInstance(application)

    var experimentLiveData = MutableLiveData<IRNetworkResult>()

    var suggestionBookLiveData = MutableLiveData<ResponseBody>()

    //WorkerManager to perform network call after background
    private fun getAppLevelCopyStringsFromServer() {
        // The worker runs only once a network connection is available.
        val myConstraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val appServiceWorkRequest: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(AppServiceWorker::class.java)
                .addTag("AppStrings")
                .setConstraints(myConstraints)
                .build()
        // Plain enqueue, so each call adds a new request rather than replacing an earlier one.
        workManager.enqueue(appServiceWorkRequest)
    }

    fun requestExperimentsApi() {
        viewModelScope.launch(Dispatchers.IO) {
            val irResult = repository.getSessionAndSubjectIdWithExperimentAPI()
            // A Requesting result ends the call without posting anything.
            if (irResult is IRNetworkResult.Requesting) return@launch
            if (irResult is IRNetworkResult.Success) {
                // A Success with any other status posts a Failure and returns, so the check below
                // cannot overwrite it.
                if (irResult.response.code() == 200) {
                    val response = irResult.response.body() as? ExperimentsResponse
                    // A missing body or subject stores an empty string as the subject.
                    val newTabSubjectId = response?.subject ?: ""
                    SessionManagerHelper.getInstance().subject = newTabSubjectId
                    ExperimentUtils.checkVariantForEachExperiment(getApplication<Application>(), response?.experiments)

                    //Call AppStrings Worker manager here in background
                    getAppLevelCopyStringsFromServer()
                    // This suspends, so suggested books load before the user sync and before
                    // experimentLiveData is posted.
                    getUpdatedNewBooks()
                    val userPref = UserAccountPrefsHelper.getInstance(getApplication<Application>())
                    if (userPref.emailFromAccount.isNotEmpty()) {
                        BookMoreOptionsHelper.getInstance(getApplication<Application>()).syncUser()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        experimentLiveData.value =
                            IRNetworkResult.Failure("experiment response failed")
                    }
                    return@launch
                }
            }

            // Reached by a 200 Success, which is posted unchanged, or by a Failure; any other
            // result type posts nothing.
            if (irResult is IRNetworkResult.Success || irResult is IRNetworkResult.Failure) {
                withContext(Dispatchers.Main) { experimentLiveData.value = irResult }
            }
        }
    }

    /**
     * Requests the "suggestion" list with the arguments 100 and 0.
     */
    private suspend fun getUpdatedNewBooks() {
        val response = repositorySuggestion.apiCallForResponse {
            IRServiceProvider.appService.getSuggestedBooksList("suggestion", 100, 0)
        }
        // A null, unsuccessful or bodyless response leaves suggestionBookLiveData unchanged.
        if (response == null || !response.isSuccessful || response.body() == null) {
            return
        }
        // LiveData.value may only be set on the main thread.
        withContext(Dispatchers.Main) {
            suggestionBookLiveData.value = response.body()
        }
    }
}
