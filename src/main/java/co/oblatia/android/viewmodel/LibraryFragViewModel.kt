/*
 * Schedules background syncs of library book progress and user lists through WorkManager, and
 * loads the locally stored library books into LiveData. The WorkManager instance is fetched once
 * in init from the application context and is shared by both scheduling methods. Each of those
 * methods enqueues its request and returns it, so callers can observe the work by id or tag. Book
 * loading reads on the IO dispatcher and publishes on Main, so observers receive only the finished
 * list.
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
import co.oblatia.android.model.BooksItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.BooksItemsDataRepository
import co.oblatia.android.repository.DiscoverRepository
import co.oblatia.android.worker.LibraryBookProgressWorker
import co.oblatia.android.worker.PlayListsSyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LibraryFragViewModel(application: Application) : AndroidViewModel(application) {

    var selectedCategoryResponse : MutableLiveData<IRNetworkResult> = MutableLiveData<IRNetworkResult>()

    private val repository: DiscoverRepository by lazy { DiscoverRepository() }

    val booksItemsDataRepository: BooksItemsDataRepository by lazy {
        BooksItemsDataRepository(application)
    }

    var booksItemsDataRepositoryLiveData : MutableLiveData<List<BooksItem>> = MutableLiveData()

    private val workManager: WorkManager

    init {
        workManager = WorkManager.getInstance(getApplication<Application>())
    }

    /**
     * The request runs only once the device has a connected network; repeated calls enqueue
     * separate requests tagged "BooksProgress" rather than replacing an earlier one.
     */
    fun getLibraryBooksProgress(): OneTimeWorkRequest {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val saveRequest = OneTimeWorkRequest.Builder(LibraryBookProgressWorker::class.java)
            .addTag("BooksProgress")
            .setConstraints(constraints)
            .build()
        workManager.enqueue(saveRequest)
        return saveRequest
    }

    /**
     * Follows the same pattern as the progress request, tagged "List".
     */
    fun getListsForUser(): OneTimeWorkRequest{
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val saveRequest = OneTimeWorkRequest.Builder(PlayListsSyncWorker::class.java)
            .addTag("List")
            .setConstraints(constraints)
            .build()
        workManager.enqueue(saveRequest)

        return saveRequest
    }

    fun getAllLibraryBooks()
    {
        viewModelScope.launch(Dispatchers.IO) {
            val libraryBooksResponse: List<BooksItem> = booksItemsDataRepository.getBooksLibraryFromLocal()

            // LiveData.value may only be set on the main thread, hence the switch back from IO.
            withContext(Dispatchers.Main) {
                booksItemsDataRepositoryLiveData.value = libraryBooksResponse
            }
        }
    }
}
