/*
 * Coordinates a screen's playlist data through the shown repository and helper calls, exposing
 * results to observers through LiveData fields. Each public operation starts a coroutine in
 * viewModelScope on the IO dispatcher, runs a repository or server call there, and switches to the
 * Main dispatcher to pass the result to a handler that takes it. Because viewModelScope is used,
 * running calls are cancelled when the ViewModel is cleared. The shared state lives outside the
 * class: the audio player's current playlist info in AudioPlayerHelper and the account data and
 * list progress in UserAccountPrefsHelper, both reached through getInstance on the application. A
 * separate path enqueues a WorkManager sync job.
 */
package co.oblatia.android.viewmodel

import android.app.Application
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.model.PlayListProgress
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.BaseRepository
import co.oblatia.android.repository.PlayListRepository
import co.oblatia.android.utils.AppServerCallUtils
import co.oblatia.android.worker.PlayListsSyncWorker
import java.util.Calendar
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayListOverviewViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created on first use and shared by the fetch, add and lookup methods; removeBookFromPlayList
     * builds its own BaseRepository instead.
     */
    internal val repository by lazy { PlayListRepository() }
    /**
     * Taken once from the application context, so enqueued work is not tied to any screen.
     */
    private val workManager = WorkManager.getInstance(application)
    /**
     * These fields are var, so replacing one detaches any observer already attached to the old
     * instance.
     */
    var listSpecificBooksResponse: MutableLiveData<IRNetworkResult> = MutableLiveData()
    var listResponse: MutableLiveData<IRNetworkResult> = MutableLiveData()
    var userSpecificListsResponse: MutableLiveData<IRNetworkResult> = MutableLiveData()
    var addTitleToListResponse: MutableLiveData<IRNetworkResult> = MutableLiveData()
    var bookObjResponse: MutableLiveData<IRNetworkResult> = MutableLiveData()
    var removeTitleResponse: MutableLiveData<Boolean> = MutableLiveData()
    var removeListResponse: MutableLiveData<Boolean> = MutableLiveData()
    var likeUnlikeObserver: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Gets book data for a specific list.
     *
     */
    fun fetchBooksForList(
        listId: Long,
        limit: Int,
        offset: Int,
        isRefresh: Boolean = false,
        isFullUpdate: Boolean = false,
    ) {

        // Requesting is posted only for a first page that is not a refresh, so paging and
        // refreshes keep the shown value. Setting value requires the main thread, so this method
        // must be called from it.
        if (offset == 0 && !isRefresh) {
            listSpecificBooksResponse.value = IRNetworkResult.Requesting
        }
        // Launch a new coroutine asynchronously
        viewModelScope.launch(Dispatchers.IO) {

            try {
                // A first page or a full update also refreshes the list data (listResponse); later
                // pages only fetch the books (listSpecificBooksResponse).
                loadBooksForList(!isFullUpdate && offset > 0, listId, limit, offset)
            } catch (e: Exception) {
                // Any exception from the load becomes a Failure carrying its message, which may be
                // null, and is posted on Main because value can only be set there.
                withContext(Dispatchers.Main) {
                    listSpecificBooksResponse.value = IRNetworkResult.Failure(e.message)
                }
            }
        }
    }

    /**
     * Adds selected title to the selected list.
     */
    fun addBookToPlayList(
        bookId: Long,
        selectedBookObjId: String,
        bookTitle: String,
        bookAuthorName: String = "",
        listName: String,
        listOwnerName: String,
        listId: Long,
    ) {
        // Launch a new coroutine asynchronously
        viewModelScope.launch(Dispatchers.IO) {
            // The server add finishes before the player queue is checked.
            val res: IRNetworkResult = repository.addBookToPlayList(bookId, listId)
            // The book object id is queued only when the target list is the one loaded in the
            // player and the id is not yet a key. A null playlist info or map makes containsKey
            // yield null, which passes the != true check, while a null currentListId never equals
            // listId. Example: the player holds list 5, listId is 5 and the key is absent, so
            // put(id, null) runs.
            if (AudioPlayerHelper.getInstance(getApplication()).currentPlayListInfo?.audioBooksQueueMap?.containsKey(selectedBookObjId) != true && listId == AudioPlayerHelper.getInstance(getApplication()).currentPlayListInfo?.currentListId) {
                AudioPlayerHelper.getInstance(getApplication()).currentPlayListInfo?.audioBooksQueueMap?.put(selectedBookObjId, null)
            }
            withContext(Dispatchers.Main) {
                onAddBookToPlayListResult(res, bookTitle, bookAuthorName, listName, listOwnerName)
            }
        }
    }

    /**
     * Gets updated data for a single book
     */
    fun getBookData(bookObjId: String) {
        // Set on the calling thread, so this method must also be called from the main thread.
        bookObjResponse.value = IRNetworkResult.Requesting
        // Launch a new coroutine asynchronously
        viewModelScope.launch(Dispatchers.IO) {
            val res: IRNetworkResult = repository.getBookData(getApplication(), bookObjId)
            withContext(Dispatchers.Main) {
                postBookObjResponse(res)
            }
        }
    }

    /**
     * Gets the updated stats and collections data for a list.
     */
    fun getUpdatedDataForList(listId: Long) {
        // Lists stored as the user's own go through the logged-in endpoint and
        // updatedDataForListAction. Any other list goes through the endpoint that needs no login,
        // and its result goes to postListResponse.
        if (UserAccountPrefsHelper.getInstance(getApplication()).isListIsInUserLists(listId)) {
            // Launch a new coroutine asynchronously
            viewModelScope.launch(Dispatchers.IO) {
                val res: IRNetworkResult = repository.getSpecifiedListInfoForLoggedInUser(listId)
                withContext(Dispatchers.Main) {
                    updatedDataForListAction(res)
                }
            }
        } else {
            // Launch a new coroutine asynchronously
            viewModelScope.launch(Dispatchers.IO) {
                val res: IRNetworkResult = repository.getListInfoWithoutLogin(listId)
                withContext(Dispatchers.Main) {
                    postListResponse(res)
                }
            }
        }
    }

    /**
     * Gets list of all the lists owned by the user (which is logged in presently).
     */
    fun getUserSpecificLists(limit: Int, offset: Int) {
        // Launch a new coroutine asynchronously
        viewModelScope.launch(Dispatchers.IO) {
            val res: IRNetworkResult = repository.getUserSpecificLists(limit, offset)
            withContext(Dispatchers.Main) {
                userSpecificListsAction(res)
            }
        }
    }

    /**
     * Enqueues a PlayListsSyncWorker run that waits for a connected network. It is tagged "List",
     * and the returned request's id can be used to query its state in WorkManager.
     */
    fun getUpdatedListDataFromWorker(): OneTimeWorkRequest {
        // The Data is built empty and passed as the worker's input.
        val outputData: Data = Data.Builder().build()
        val connectionConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val oneTimeWorkRequest = OneTimeWorkRequest.Builder(PlayListsSyncWorker::class.java)
            .addTag("List")
            .setConstraints(connectionConstraints)
            .setInputData(outputData)
            .build()
        workManager.enqueue(oneTimeWorkRequest)
        return oneTimeWorkRequest
    }

    /**
     * Removes selected title from a specified list
     *
     * @param bookId bookId
     * @param bookObjId bookObjId
     * @param listId listId
     */
    fun removeBookFromPlayList(bookId: Long, bookObjId: String, listId: Long) {
        // Local lazy wrapper, so a BaseRepository is created only if the removal job reads it.
        val repository: Lazy<BaseRepository> = lazy { BaseRepository() }

        // Launch a new coroutine asynchronously
        viewModelScope.launch(Dispatchers.IO) {
            removeBookFromPlayListJob(repository, listId, bookId, bookObjId)
        }
    }

    /**
     * Removes selected list
     *
     * @param listId listId
     */
    fun removePlayList(listId: Long, currentPlayListInfoItem: PlayListInfoItem) {

        var isListCreatedByUser = false

        // The list counts as the user's own when its loginId equals the stored account id. With no
        // stored account, the right side is null.
        if (currentPlayListInfoItem.loginId == UserAccountPrefsHelper.getInstance(getApplication()).userAccount?.id) {
            isListCreatedByUser = true
        }

        // Launch a new coroutine asynchronously
        viewModelScope.launch(Dispatchers.IO) {
            removePlayListJob(isListCreatedByUser, listId, currentPlayListInfoItem)
        }
    }

    /**
     * Like/Unlike list
     *
     * @param isLiked isLiked
     * @param listId listId
     */
    fun updateListLikeUnlikeStatus(
        currentPlayListInfoItem: PlayListInfoItem,
        isLiked: Boolean,
        listId: Long,
    ) {
        // TextUtils.isEmpty is true for null as well as "", so without a stored email nothing is
        // sent and no observer is updated.
        if (TextUtils.isEmpty(UserAccountPrefsHelper.getInstance(getApplication()).emailFromAccount)) return

        // Launch a new coroutine asynchronously
        viewModelScope.launch(Dispatchers.IO) {
            // A like sends the like request and an unlike the dislike request; the observer gets
            // the new like state after a 200 response.
            updateListLikeUnlikeStatusRequest(isLiked, listId, currentPlayListInfoItem)
        }
    }

    /**
     * isFinished is the current state and the method switches to !isFinished. Example: with
     * isFinished false, the event is logged, the list is liked if it is not among the user's
     * lists, the server gets true and the local flag becomes true.
     */
    fun updateMarkAsFinishedForList(listId: Long, currentPlayListInfoItem: PlayListInfoItem, isFinished: Boolean) {
        if (TextUtils.isEmpty(UserAccountPrefsHelper.getInstance(getApplication()).emailFromAccount)) return
        if (!isFinished) {
            AnalyticsUtils.logListEvent(
                getApplication(),
                "List Mark as Finished",
                currentPlayListInfoItem
            )
            if (!UserAccountPrefsHelper.getInstance(getApplication())
                .isListIsInUserLists(listId)
            ) {
                updateListLikeUnlikeStatus(currentPlayListInfoItem, true, listId)
            }
        }

        // Existing progress is reused unchanged. A new one gets the target state and the current
        // time.
        var plProgress = UserAccountPrefsHelper.getInstance(getApplication())
            .getProgressForPlayList(listId)
        if (plProgress == null) {
            plProgress = PlayListProgress(
                listId = listId,
                isMarkedAsFinished = !isFinished,
                localPrefTimeInMill = Calendar.getInstance().timeInMillis
            )
        }

        // Stored progress is written here only when unmarking.
        if (isFinished) {
            UserAccountPrefsHelper.getInstance(getApplication()).updatePlayListProgress(
                listId,
                plProgress
            )
        }

        // The server update runs in the background, so the local flag below is set before it
        // completes, whatever its result.
        viewModelScope.launch(Dispatchers.IO) {
            AppServerCallUtils.updateListProgressToServer(
                getApplication(),
                !isFinished,
                listId,
                plProgress
            )
        }

        // The local finished flag takes the new state immediately.
        UserAccountPrefsHelper.getInstance(getApplication()).updateMarkAsFinishedStateForList(
            listId,
            !isFinished
        )
    }
}
