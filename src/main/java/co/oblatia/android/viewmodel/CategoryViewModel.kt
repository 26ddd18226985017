/*
 * Fetches books or playlists for a category, category URL or author, and publishes each result
 * through one shared LiveData. It can also schedule a background playlist sync. Each fetch first
 * posts Requesting on the caller's thread, then runs the repository call on the IO dispatcher and
 * switches to Main to post the result. All fetches write to selectedCategoryResponse, so when
 * calls overlap, whichever finishes last is what observers see. The sync path leaves the LiveData
 * alone and hands its work to WorkManager.
 */
package co.oblatia.android.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.DiscoverRepository
import co.oblatia.android.worker.PlayListsSyncWorker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CategoryViewModel(application: Application) : AndroidViewModel(application) {

    private val repository by lazy { DiscoverRepository() }
    /**
     * Built at construction from the application context, so it is not tied to any screen.
     */
    private val workManager = WorkManager.getInstance(getApplication())
    var selectedCategoryResponse: MutableLiveData<IRNetworkResult?> = MutableLiveData()

    fun getBooksByCategory(categoryId: Int, offsetLimit: Int) {
        // Set through value rather than postValue, so callers must be on the main thread.
        selectedCategoryResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val response = repository.getBooksByCategory(categoryId, offsetLimit)
            // LiveData.value may only be assigned on the main thread, hence the switch back after
            // the IO work.
            withContext(Dispatchers.Main) {
                selectedCategoryResponse.value = response
            }
        }
    }

    // this is to get playlists by category
    fun getPlaylistsByCategoryUrl(categoryUrl: String, offsetLimit: Int, limit: Int) {
        selectedCategoryResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val response = repository.getBooksByCategory(categoryUrl, offsetLimit, limit)
            withContext(Dispatchers.Main) {
                selectedCategoryResponse.value = response
            }
        }
    }

    fun getBooksByAuthor(authorId: Int, offsetLimit: Int) {
        selectedCategoryResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val response = repository.getBooksByAuthor(authorId, offsetLimit)
            withContext(Dispatchers.Main) {
                selectedCategoryResponse.value = response
            }
        }
    }

    /**
     * The worker receives the offset under the input key "offset", and the request runs only once
     * a network connection is available. The request is returned so the caller can observe it by
     * id.
     */
    fun getListsForUser(offset: Int = 0): OneTimeWorkRequest {

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val data = Data.Builder().apply {
            putInt("offset", offset)
        }

        val request = OneTimeWorkRequest.Builder(PlayListsSyncWorker::class.java)
            .addTag("List")
            .setConstraints(constraints)
            .setInputData(data.build())
            .build()

        workManager.enqueue(request)
        return request
    }
}
