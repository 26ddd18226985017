/*
 * Creates playlists and adds books to them through PlayListRepository, exposing each outcome as an
 * IRNetworkResult in LiveData. Each request runs on the IO dispatcher within viewModelScope, so it
 * is cancelled when the ViewModel is cleared, and its result is published back on the main thread.
 */
package co.oblatia.android.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.PlayListRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreateListViewModel(application: Application) : AndroidViewModel(application) {

    var createListResponse: MutableLiveData<IRNetworkResult> = MutableLiveData()
    var addBookToListResponse: MutableLiveData<IRNetworkResult> = MutableLiveData()

    private val repository by lazy { PlayListRepository() }

    fun requestToCreateList(listName: String) {
        createListResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.createListWithName(listName)
            // setValue is only allowed on the main thread, hence the switch before publishing.
            withContext(Dispatchers.Main) {
                createListResponse.value = result
            }
        }
    }

    fun addBookToList(listId: Long, bookId: Long) {
        createListResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            // The repository takes bookId first, the reverse of this method's parameter order.
            val result = repository.addBookToPlayList(bookId, listId)
            withContext(Dispatchers.Main) {
                addBookToListResponse.value = result
            }
        }
    }
}
