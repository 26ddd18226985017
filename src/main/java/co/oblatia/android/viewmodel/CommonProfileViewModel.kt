/*
 * Runs profile, username, stats, notification and follow requests for the UI and publishes each
 * result through its own LiveData. Each fetch method first sets its LiveData to Requesting on the
 * calling thread, then calls the repository on an IO coroutine in viewModelScope and writes the
 * result back on Main. Because LiveData.setValue must run on the main thread, these methods must
 * be called from it. The follow methods share one LiveData, and requestForUserProfileData hands
 * work to WorkManager instead of a LiveData.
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
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.SessionAccountRepository
import co.oblatia.android.worker.ProfileSyncWorker
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CommonProfileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Created on first use, so the repository is not built until a request method runs.
     */
    private val repository by lazy { SessionAccountRepository() }

    /**
     * Observers see Requesting first and then the repository's result; these properties are var,
     * so assigning a new instance leaves existing observers on the old one.
     */
    var userProfileResponse = MutableLiveData<IRNetworkResult>()
    var sendUserProfileResponse = MutableLiveData<IRNetworkResult>()
    var checkUserNameResponse = MutableLiveData<IRNetworkResult>()
    var checkUsernameSuggestionsResponse = MutableLiveData<IRNetworkResult>()
    var userStatsResponse = MutableLiveData<IRNetworkResult>()
    var userNotificationResponse = MutableLiveData<IRNetworkResult>()
    var thirdPartyProfileResponse = MutableLiveData<IRNetworkResult>()
    var userCommentsResponse= MutableLiveData<IRNetworkResult>()
    var userFollowsResponse= MutableLiveData<IRNetworkResult>()

    private val workManager = WorkManager.getInstance(application)

    fun getUserProfileData() {
        userProfileResponse.value = IRNetworkResult.Requesting

        // The coroutine is cancelled when the ViewModel is cleared, in which case the result is
        // never published.
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getProfileData()
            // Back to Main because setting value from the IO thread would fail.
            withContext(Dispatchers.Main) {
                userProfileResponse.value = result
            }
        }
    }
    fun getThirdPartyProfileData(loginId: Long) {
        // A loginId of 0 returns early without touching the LiveData, so observers keep whatever
        // value they last saw.
        if (loginId == 0L) {
            return
        }
        thirdPartyProfileResponse.value = IRNetworkResult.Requesting

        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getThirdPartyProfileData(loginId)
            withContext(Dispatchers.Main) {
                thirdPartyProfileResponse.value = result
            }
        }
    }

    /**
     * The map is passed to the repository unchanged.
     */
    fun sendProfileData(userProfile: HashMap<String, Any>) {
        sendUserProfileResponse.value = IRNetworkResult.Requesting

        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.sendProfileData(userProfile)
            withContext(Dispatchers.Main) {
                sendUserProfileResponse.value = result
            }
        }
    }

    fun checkUsernameValidity(query: String) {
        checkUserNameResponse.value = IRNetworkResult.Requesting

        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.checkUserNameValidation(query)
            withContext(Dispatchers.Main) {
                checkUserNameResponse.value = result
            }
        }
    }

    /**
     * Either name may be null and is forwarded as is.
     */
    fun getUsernameSuggetsions(firstname: String?, lastname: String?) {
        checkUsernameSuggestionsResponse.value = IRNetworkResult.Requesting

        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getUserNameSuggestions(firstname, lastname)
            withContext(Dispatchers.Main) {
                checkUsernameSuggestionsResponse.value = result
            }
        }
    }

    fun getUserStats() {
        userStatsResponse.value = IRNetworkResult.Requesting

        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getUserStats()
            withContext(Dispatchers.Main) {
                userStatsResponse.value = result
            }
        }

    }

    fun getUserNotifications(offset: Int, limit: Int) {
        // A call made while one is still in flight is dropped, not queued: requesting offset 20
        // while offset 0 is loading does nothing.
        if (userNotificationResponse.value == IRNetworkResult.Requesting) {
            return
        }
        userNotificationResponse.value = IRNetworkResult.Requesting

        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getUserNotifications(offset, limit)
            withContext(Dispatchers.Main) {
                userNotificationResponse.value = result
            }
        }
    }

    fun requestForUserProfileData() {
        // The worker runs only once a connected network is available, possibly after this
        // ViewModel is gone.
        val contraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val workRequestBuilder = OneTimeWorkRequest.Builder(ProfileSyncWorker::class.java).addTag("UserProfile")
                .setConstraints(contraints)
                .build()
        // Each call enqueues a separate one-time request tagged UserProfile.
        workManager.enqueue(workRequestBuilder)
    }
    /**
     * Following and followers share userFollowsResponse and this guard, so starting one while the
     * other is loading is ignored, and observers cannot tell which list arrived.
     */
    fun getFollowingUsers(loginId: Long) {
        if (userFollowsResponse.value == IRNetworkResult.Requesting) {
            return
        }
        userFollowsResponse.value = IRNetworkResult.Requesting

        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getFollowingUsers(loginId)
            withContext(Dispatchers.Main) {
                userFollowsResponse.value = result
            }
        }
    }
    fun getUserFollowers(loginId: Long) {
        if (userFollowsResponse.value == IRNetworkResult.Requesting) {
            return
        }
        userFollowsResponse.value = IRNetworkResult.Requesting

        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getUserFollowers(loginId)
            withContext(Dispatchers.Main) {
                userFollowsResponse.value = result
            }
        }
    }
}
