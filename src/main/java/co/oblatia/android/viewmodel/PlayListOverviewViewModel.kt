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
import co.oblatia.android.model.ApiResponse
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

    private val repository by lazy { PlayListRepository() }
    private val workManager = WorkManager.getInstance(application)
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

        // Only the first page of a non-refresh load shows the requesting state. Paging and
        // pull-to-refresh keep the current content visible until results arrive.
        if (offset == 0 && !isRefresh) {
            listSpecificBooksResponse.value = IRNetworkResult.Requesting
        }
        // Launch a new coroutine asynchronously
        viewModelScope.launch(Dispatchers.IO) {

            try {
                val listPromise: Deferred<IRNetworkResult> = async {
                    return@async repository.getListSpecificBooks(listId, limit, offset)
                }
                var promises: MutableList<Deferred<IRNetworkResult>> = mutableListOf()
                promises.add(listPromise)

                if (isFullUpdate) {
                    val collectionsPromise: Deferred<IRNetworkResult> = async {
                        return@async repository.getCollectionIdsForList(listId)
                    }
                    promises.add(collectionsPromise)
                }

                // Both requests are already running concurrently, and they are awaited in list
                // order. Index 0 is always the books call and feeds listSpecificBooksResponse.
                // Index 1 exists only when isFullUpdate is set and feeds listResponse.
                for ((index, promise) in promises.withIndex()) {
                    val res = promise.await()
                    when (res) {
                        is IRNetworkResult.Error -> withContext(Dispatchers.Main) {
                            when (index) {
                                0 ->
                                    listSpecificBooksResponse.value = IRNetworkResult.Error(
                                        msg = res.msg,
                                        res.code
                                    )
                                1 ->
                                    listResponse.value = IRNetworkResult.Error(
                                        msg = res.msg,
                                        res.code
                                    )
                            }
                        }
                        is IRNetworkResult.Success -> withContext(Dispatchers.Main) {
                            // If data is not an ApiResponse, this cast throws. The catch below
                            // then reports the failure on listSpecificBooksResponse, even when
                            // index 1 failed.
                            val apiResponse = res.data as ApiResponse

                            when (index) {
                                0 -> {
                                    listSpecificBooksResponse.value = IRNetworkResult.Success(apiResponse)
                                }
                                1 -> {
                                    listResponse.value = IRNetworkResult.Success(apiResponse)
                                }
                            }
                        }
                        else -> {
                            // Nothing to do here
                        }
                    }
                }
            } catch (e: Exception) {
                // Every exception in this block is posted to the books observer. listResponse is
                // left unchanged.
                withContext(Dispatchers.Main) {
                    listSpecificBooksResponse.value = IRNetworkResult.Error(msg = e.message)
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
            val res: IRNetworkResult = repository.addBookToPlayList(bookId, listId)
            // The book is added to the in-memory play queue only when this list is the one
            // currently loaded in the player. An existing key is not replaced. This step does not
            // depend on res.
            if (AudioPlayerHelper.getInstance(getApplication()).currentPlayListInfo?.audioBooksQueueMap?.containsKey(selectedBookObjId) != true && listId == AudioPlayerHelper.getInstance(getApplication()).currentPlayListInfo?.currentListId) {
                AudioPlayerHelper.getInstance(getApplication()).currentPlayListInfo?.audioBooksQueueMap?.put(selectedBookObjId, null)
            }
            withContext(Dispatchers.Main) {
                when (res) {
                    is IRNetworkResult.Error -> addTitleToListResponse.value = IRNetworkResult.Error(
                        msg = res.msg,
                        res.code
                    )
                    is IRNetworkResult.Success -> {
                        if (res.data is ApiResponse) {
                            val review: ApiResponse = res.data
                            // Each success path in this class needs a non-empty status equal to
                            // "SUCCESS", ignoring case. When Success data is not an ApiResponse,
                            // no branch runs and the observer gets no value.
                            if (!TextUtils.isEmpty(review.status) && "SUCCESS".equals(review.status, ignoreCase = true)) {
                                AnalyticsUtils.logAddedTitleToListEvent(
                                    getApplication(),
                                    bookTitle,
                                    bookAuthorName,
                                    listName,
                                    listOwnerName
                                )
                                // Observers receive the whole network result wrapped again, not
                                // the ApiResponse alone.
                                addTitleToListResponse.value = IRNetworkResult.Success(res)
                            } else {
                                addTitleToListResponse.value = IRNetworkResult.Error(msg = review.message)
                            }
                        }
                    }
                    else -> {
                        // Nothing to do here
                    }
                }
            }
        }
    }

    /**
     * Gets updated data for a single book
     */
    fun getBookData(bookObjId: String) {
        // This sets value directly, so the method must be called on the main thread.
        bookObjResponse.value = IRNetworkResult.Requesting
        // Launch a new coroutine asynchronously
        viewModelScope.launch(Dispatchers.IO) {
            val res: IRNetworkResult = repository.getBookData(getApplication(), bookObjId)
            withContext(Dispatchers.Main) {
                when (res) {
                    is IRNetworkResult.Error -> bookObjResponse.value = IRNetworkResult.Error(
                        msg = res.msg,
                        res.code
                    )
                    is IRNetworkResult.Success -> {
                        if (res.data is ApiResponse) {
                            val review: ApiResponse = res.data
                            if (!TextUtils.isEmpty(review.status) && "SUCCESS".equals(review.status, ignoreCase = true)) {
                                bookObjResponse.value = IRNetworkResult.Success(review)
                            } else {
                                bookObjResponse.value = IRNetworkResult.Error(msg = review.message)
                            }
                        }
                    }
                    else -> {
                        // Nothing to do here
                    }
                }
            }
        }
    }

    /**
     * Gets the updated stats and collections data for a list.
     */
    fun getUpdatedDataForList(listId: Long) {
        // Lists saved in the user's own lists are fetched through the logged-in endpoint. All
        // other lists use the endpoint that needs no login. Both post to listResponse.
        if (UserAccountPrefsHelper.getInstance(getApplication()).isListIsInUserLists(listId)) {
            // Launch a new coroutine asynchronously
            viewModelScope.launch(Dispatchers.IO) {
                val res: IRNetworkResult = repository.getSpecifiedListInfoForLoggedInUser(listId)
                withContext(Dispatchers.Main) {
                    when (res) {
                        is IRNetworkResult.Error -> listResponse.value = IRNetworkResult.Error(msg = res.msg, res.code)
                        is IRNetworkResult.Success -> listResponse.value =
                            IRNetworkResult.Success(res.data)
                        else -> {
                            // Nothing to do here
                        }
                    }
                }
            }
        } else {
            // Launch a new coroutine asynchronously
            viewModelScope.launch(Dispatchers.IO) {
                val res: IRNetworkResult = repository.getListInfoWithoutLogin(listId)
                withContext(Dispatchers.Main) {
                    when (res) {
                        is IRNetworkResult.Error -> listResponse.value = IRNetworkResult.Error(
                            msg = res.msg,
                            res.code
                        )
                        is IRNetworkResult.Success -> listResponse.value =
                            IRNetworkResult.Success(res.data)
                        else -> {
                            // Nothing to do here
                        }
                    }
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
                when (res) {
                    is IRNetworkResult.Error -> userSpecificListsResponse.value = IRNetworkResult.Error(
                        msg = res.msg,
                        res.code
                    )
                    is IRNetworkResult.Success -> userSpecificListsResponse.value =
                        IRNetworkResult.Success(res.data)
                    else -> {
                        // Nothing to do here
                    }
                }
            }
        }
    }

    /**
     * This enqueues a one-time list sync that waits for any network connection and gets empty
     * input data. The "List" tag and the returned request let callers observe or cancel the work.
     */
    fun getUpdatedListDataFromWorker(): OneTimeWorkRequest {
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
        // This local BaseRepository shadows the class-level PlayListRepository, so the removal
        // goes through the base repository. The lazy instance is created again on every call.
        val repository: BaseRepository by lazy { BaseRepository() }

        // Launch a new coroutine asynchronously
        viewModelScope.launch(Dispatchers.IO) {
            val res: IRNetworkResult = repository.removeBookFromPlayList(bookId, listId)
            withContext(Dispatchers.Main) {
                when (res) {
                    is IRNetworkResult.Error -> removeTitleResponse.value = false
                    is IRNetworkResult.Success -> if (res.data is ApiResponse) {
                        val review: ApiResponse = res.data
                        if (!TextUtils.isEmpty(review.status) && "SUCCESS".equals(review.status, ignoreCase = true)) {
                            val currentPlayListInfo = AudioPlayerHelper.getInstance(getApplication()).currentPlayListInfo
                            // The book leaves the player's queue only after the server confirms
                            // the removal, and only if the list is the one currently loaded.
                            if (listId == currentPlayListInfo?.currentListId) {
                                currentPlayListInfo?.audioBooksQueueMap?.remove(bookObjId)
                            }
                            removeTitleResponse.value = true
                        } else {
                            removeTitleResponse.value = false
                        }
                    }
                    else -> {
                        // Nothing to do here
                    }
                }
            }
        }
    }

    /**
     * Removes selected list
     *
     * @param listId listId
     */
    fun removePlayList(listId: Long, currentPlayListInfoItem: PlayListInfoItem) {

        var isListCreatedByUser = false

        // The list counts as the user's own when its loginId equals the logged-in account id. That
        // choice decides which remove endpoint is called.
        if (currentPlayListInfoItem.loginId == UserAccountPrefsHelper.getInstance(getApplication()).userAccount?.id) {
            isListCreatedByUser = true
        }

        // Launch a new coroutine asynchronously
        viewModelScope.launch(Dispatchers.IO) {
            val res: IRNetworkResult =
                if (isListCreatedByUser) repository.removeListCreatedByYou(listId) else repository.removeListNotCreatedByYou(listId)
            withContext(Dispatchers.Main) {
                when (res) {
                    is IRNetworkResult.Error -> removeListResponse.value = false
                    is IRNetworkResult.Success -> if (res.data is ApiResponse) {
                        val review: ApiResponse = res.data
                        if (!TextUtils.isEmpty(review.status) && "SUCCESS".equals(review.status, ignoreCase = true)) {
                            removeListResponse.value = true
                        } else {
                            removeListResponse.value = false
                        }
                    }
                    else -> {
                        // Nothing to do here
                    }
                }
            }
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
        // Without a stored email the call returns at once, so likeUnlikeObserver receives no
        // value.
        if (TextUtils.isEmpty(UserAccountPrefsHelper.getInstance(getApplication()).emailFromAccount)) return

        // Launch a new coroutine asynchronously
        viewModelScope.launch(Dispatchers.IO) {
            var isListCreatedByUser = false

            // Ownership picks between the created-by-you and not-created-by-you like endpoints.
            if (currentPlayListInfoItem.loginId == UserAccountPrefsHelper.getInstance(getApplication()).userAccount?.id) {
                isListCreatedByUser = true
            }
            val res: IRNetworkResult =
                if (isListCreatedByUser) repository.likeUnlikeListCreatedByYou(listId, isLiked) else repository.likeUnlikeListNotCreatedByYou(listId, isLiked)
            withContext(Dispatchers.Main) {
                when (res) {
                    is IRNetworkResult.Error -> likeUnlikeObserver.value = false
                    is IRNetworkResult.Success ->
                        if (res.data is ApiResponse) {
                            val review: ApiResponse = res.data
                            if (!TextUtils.isEmpty(review.status) && "SUCCESS".equals(review.status, ignoreCase = true)) {
                                // The analytics event name depends on the requested action, and it
                                // is logged only after the server reports success.
                                AnalyticsUtils.logListEvent(
                                    getApplication(),
                                    if (isLiked) "Like List" else "UnLike List",
                                    currentPlayListInfoItem
                                )
                                likeUnlikeObserver.value = true
                            } else {
                                likeUnlikeObserver.value = false
                            }
                        }
                    else -> {
                        // Nothing to do here
                    }
                }
            }
        }
    }

    /**
     * isFinished is the state before the toggle, and the list ends in the opposite state. For
     * example, isFinished = false marks the list as finished: the event is logged, the server gets
     * true, and the stored state becomes true.
     */
    fun updateMarkAsFinishedForList(listId: Long, currentPlayListInfoItem: PlayListInfoItem, isFinished: Boolean) {
        if (TextUtils.isEmpty(UserAccountPrefsHelper.getInstance(getApplication()).emailFromAccount)) return
        if (!isFinished) {
            AnalyticsUtils.logListEvent(
                getApplication(),
                "List Mark as Finished",
                currentPlayListInfoItem
            )
            // Marking a list that is not one of the user's own lists also likes it. This like call
            // returns early on its own when no email is stored.
            if (!UserAccountPrefsHelper.getInstance(getApplication())
                .isListIsInUserLists(listId)
            ) {
                updateListLikeUnlikeStatus(currentPlayListInfoItem, true, listId)
            }
        }

        var plProgress = UserAccountPrefsHelper.getInstance(getApplication())
            .getProgressForPlayList(listId)
        // With no saved progress, a fresh record starts in the target state (!isFinished), stamped
        // with the current time.
        if (plProgress == null) {
            plProgress = PlayListProgress(
                listId = listId,
                isMarkedAsFinished = !isFinished,
                localPrefTimeInMill = Calendar.getInstance().timeInMillis
            )
        }

        // The progress record is written to prefs only when unmarking. When marking, only the
        // mark-as-finished state below is stored locally.
        if (isFinished) {
            UserAccountPrefsHelper.getInstance(getApplication()).updatePlayListProgress(
                listId,
                plProgress,
                updateServer = true
            )
        }

        // This server call runs in the background. The local state written below does not wait for
        // it or depend on its result.
        viewModelScope.launch(Dispatchers.IO) {
            AppServerCallUtils.updateListProgressToServer(
                getApplication(),
                !isFinished,
                listId,
                plProgress
            )
        }

        UserAccountPrefsHelper.getInstance(getApplication()).updateMarkAsFinishedStateForList(
            listId,
            !isFinished
        )
    }
}
