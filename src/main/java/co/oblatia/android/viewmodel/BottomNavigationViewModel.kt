/*
 * Runs account-related background work for the bottom navigation screen. On creation it calls
 * IRBillingManager.getInstance on an IO coroutine so the main thread is not blocked. sendFcmToken
 * sends a new push token through the repository and posts the result to fcmTokenResponse.
 */
package co.oblatia.android.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.SessionAccountRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BottomNavigationViewModel(application: Application) : AndroidViewModel(application) {
    private val workManager = WorkManager.getInstance(application)
    /**
     * Built on first use, so a view model that never sends a token never creates it.
     */
    private val repository by lazy { SessionAccountRepository() }
    val fcmTokenResponse = MutableLiveData<IRNetworkResult>()

    init {
        initBillingManager()
    }

    fun initBillingManager() {
        viewModelScope.launch(Dispatchers.IO) {
            IRBillingManager.getInstance(getApplication())
        }
    }

    fun sendFcmToken(newToken: String) {
        val data =  HashMap<String, String>()
        data["fcm_id"] = newToken
        CoroutineScope(Dispatchers.IO).launch {
            val response = repository.sendFcmToken(data)
            // LiveData.value may only be set on the main thread, so the result is handed back from
            // IO before publishing.
            withContext(Dispatchers.Main) {
               fcmTokenResponse.value = response
                Log.e("responsefcm", "response of fcm $response")
            }
        }
    }
}
