/*
 * Deletes the user's account through the repository on an IO coroutine and reports through one
 * LiveData: Requesting is set at once, then the repository's result replaces it on the main
 * thread.
 */
package co.oblatia.android.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.SessionAccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeleteAccountViewModel(application: Application) : AndroidViewModel(application) {
    private val repository by lazy { SessionAccountRepository() }

    var deleteUserAccount: MutableLiveData<IRNetworkResult> = MutableLiveData()

    fun deleteUserAccount() {
        deleteUserAccount.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val data = repository.deleteUser()
            // LiveData.value may only be set on the main thread, so the result is handed back
            // there before publishing.
            withContext(Dispatchers.Main) {
                deleteUserAccount.value = data
            }
        }
    }
}
