/*
 * Keeps reading, listening and list progress in step between the device's stored preferences and
 * the server, and prepares the next book for play-all list playback. Each push method builds a
 * request from local progress, sends it, and passes the first progress model the server returns to
 * its matching check method. Each check method compares that server copy with the stored one. It
 * then either overwrites local progress or calls the push method again with local progress, so
 * push and check call each other while local stays ahead. Progress is stored as a percentage
 * locally and sent as a fraction to the server. The play-all method reads and changes the queue
 * and request maps held in the player helper's current list info.
 */
package co.oblatia.android.utils

import android.content.Context
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookProgress
import co.oblatia.android.model.BookProgressRequestModel
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.ContentsProgress
import co.oblatia.android.model.CreatedFrom
import co.oblatia.android.model.LibraryBookProgressModel
import co.oblatia.android.model.LibraryListProgressModel
import co.oblatia.android.model.ListProgressModel
import co.oblatia.android.model.ListProgressRequestModel
import co.oblatia.android.model.PlayListProgress
import co.oblatia.android.model.PlayListBooksInfoResponse
import co.oblatia.android.model.ProgressItem
import co.oblatia.android.model.ProgressModel
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.BookRepository
import co.oblatia.android.repository.SessionAccountRepository
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.math.roundToInt

/**
 * Holds no fields of its own; all state it reads or writes lives in the preference helpers, the
 * repositories and the player helper passed in.
 */
object AppServerCallUtils {


    /**
     * Sends one book's read and listen progress to the server, then merges the server's reply back
     * into local storage. It does nothing when the device is known to be offline, no account email
     * is stored, or progress is null.
     */
    suspend fun updateProgressToServer(
        context: Context,
        markAsFinished: Boolean,
        bookId: Long,
        progress: BookProgress?
    ) {
        // Only a known offline state skips the sync; an unknown state still tries
        val isNetworkAvailable =
            SessionManagerHelper.getInstance().networkLiveData.value
        if (isNetworkAvailable == false) {
            return
        }
        if (UserAccountPrefsHelper.getInstance(context).emailFromAccount.isEmpty()) return
        // Lazy, so the repository is only built once the early returns have passed and the request
        // is actually sent.
        val repository by lazy { SessionAccountRepository() }

        if (progress == null) return

        val createdFrom = CreatedFrom("Android")
        val bookProgressRequestModel = BookProgressRequestModel(
            markAsFinished = markAsFinished,
            createdFrom = listOf(createdFrom),
            updatedFrom = listOf(createdFrom),
            progress = listOf(
                ProgressItem(
                    bookProgress = progress.readProgress / 100,
                    bookProgressType = "Read",
                    lastContentId = progress.bookLastReadContentId
                ), ProgressItem(
                    bookProgress = progress.listenProgress / 100,
                    bookProgressType = "Listened",
                    lastContentId = progress.bookLastListenContentId,
                    contentsList = progress.tracksWithProgress.values.toList(),
                    lastDuration = progress.lastDuration.toFloat()
                )
            ),
            bookid = bookId
        )


        val bookProgressModelCall = repository.updateUserBooksProgress(bookProgressRequestModel)

        // The recently read book is updated after the progress call returns, whatever that call's
        // result was.
        if (UserAccountPrefsHelper.getInstance(context).emailFromAccount.isNotEmpty()) {
            repository.updateRecentlyReadBook(bookId)
        }

        when (bookProgressModelCall) {
            is IRNetworkResult.Failure -> {
                return
            }
            is IRNetworkResult.Requesting -> {
                return
            }
            is IRNetworkResult.Success -> {
                // A body of any other type, or a missing body, ends the method without touching
                // local data.
                val bookProgressModel =
                    bookProgressModelCall.response.body() as? LibraryBookProgressModel ?: return

                bookProgressModel.let {

                    val progressModels =
                        bookProgressModel.progressModels ?: return
                    if (progressModels.isEmpty()) return
                    // Only the first returned model is merged; any others are ignored.
                    val progressModel: ProgressModel? = progressModels[0]

                    val accountPreference =
                        UserAccountPrefsHelper.getInstance(context).getAccountPreference()
                    // The stored account preference is JSON for a map of finished flags; without
                    // it, no merge happens.
                    if (accountPreference.isNullOrEmpty()) return

                    checkAndUpdateLocalBookProgress(
                        context = context,
                        progressModel = progressModel,
                        booksItem = null,
                        fromLibrary = true,
                        finishedMap = JsonUtils.getDefaultGson().fromJson(
                            accountPreference,
                            object : TypeToken<HashMap<String, Boolean>>() {}.type
                        )
                    )
                }
                return
            }
        }
    }

    /**
     * Merges a server progress model into local preferences, one progress item at a time. The book
     * comes from the stored library when fromLibrary is true; otherwise it is the given booksItem.
     * That book must be present, or the non-null assertion throws.
     */
    suspend fun checkAndUpdateLocalBookProgress(
        context: Context,
        progressModel: ProgressModel?,
        booksItem: BooksItem?,
        fromLibrary: Boolean,
        finishedMap: HashMap<String, Boolean>
    ) {

        if (progressModel == null) return

        // The model's progress field is a JSON array of progress items, usually one per progress
        // type.
        val listResponse: List<ProgressItem> = JsonUtils.getDefaultGson().fromJson(
            progressModel.progress, object : TypeToken<List<ProgressItem>>() {}.type
        )

        if (listResponse.isEmpty()) return

        // Items are handled from highest to lowest server progress, but every item is processed.
        val sortedByProgress = listResponse.sortedByDescending { it.bookProgress }

        val userPreference: UserAccountPrefsHelper =
            UserAccountPrefsHelper.getInstance(context)


        for (serverProgress in sortedByProgress) {

            val bookItem = if (fromLibrary) userPreference.getLibraryBookItem(progressModel.bookId)!!
            else booksItem!!

            val localBookProgress =
                userPreference.getProgressForLibBook(bookItem.objectId)

            val isReadProgress = serverProgress.bookProgressType == "Read"

            // Missing local progress counts as -1, so even a server value of 0 is taken as newer.
            val localProgress = if (isReadProgress)
                localBookProgress?.readProgress ?: -1F
            else
                localBookProgress?.listenProgress ?: -1F

            // Server sends a fraction, local progress is stored as a percentage
            val serverBookProgress = serverProgress.bookProgress * 100

            // Read once, before any branch changes it, to decide whether the finished flag must be
            // cleared.
            val isBookFinished = userPreference.isBookMarkedAsFinished(bookItem.objectId)

            val lastSyncTimeToServer =
                AppUtils.convertIso8601ToMilliSeconds(
                    progressModel.lastUpdatedTime,
                    AppUtils.ISO_TIME_FORMAT_WITH_MILLI_SEC
                )

            // With no local entry, the time is 0, so any parseable server time wins.
            val lastSyncTimeToLocal = localBookProgress?.localPrefTimeInMill ?: 0L

            // The first branch wins whenever the server is ahead or newer, even if local progress
            // is higher. The second runs only when the server is behind and not newer. Equal
            // progress and equal or older time change nothing.
            when {
                // Server copy is ahead or newer: take it locally
                (serverBookProgress > localProgress || lastSyncTimeToServer > lastSyncTimeToLocal) -> {

                    // The finished flag is cleared first, so it ends up set only if the server
                    // model itself says finished.
                    if (isBookFinished) {

                        UserAccountPrefsHelper.getInstance(context)
                            .updateMarkAsFinishedState(
                                bookItem.objectId,
                                false,
                                finishedMap
                            )
                    }

                    // A server fraction of exactly 1 is stored as 100; otherwise, for example,
                    // 0.42 becomes 42.
                    val updatedValue =
                        if (serverProgress.bookProgress == 1f) 100f else serverBookProgress

                    if (serverProgress.bookProgressType == "Read") {

                        // When the server gives no last content id, one is derived from the book
                        // and the rounded percentage. The stored time is the server's, so the next
                        // compare sees equal times.
                        userPreference.updateProgressForBookRead(
                            bookObjId = bookItem.objectId,
                            readProgress = updatedValue,
                            progressType = serverProgress.bookProgressType,
                            bookLastReadContentId =
                            if (serverProgress.lastContentId.isNotEmpty()) serverProgress.lastContentId else AppUtils.getReadContentId(
                                bookItem, updatedValue.roundToInt()
                            ),
                            localPrefTimeInMill = lastSyncTimeToServer
                        )

                    } else if (serverProgress.bookProgressType == "Listened") {

                        val contentsList =
                            serverProgress.contentsList

                        // Keyed by content id; if two tracks share an id, the later one wins.
                        val contentsProgressMap: HashMap<String, ContentsProgress> = HashMap()

                        for (content in contentsList) {
                            contentsProgressMap[content.contentId] = content
                        }

                        userPreference.updateProgressForBookListen(
                            bookObjId = bookItem.objectId,
                            listenProgress = updatedValue,
                            progressType = serverProgress.bookProgressType,
                            bookLastListenContentId =
                            if (serverProgress.lastContentId.isNotEmpty()) serverProgress.lastContentId else
                                AppUtils.getReadContentId(bookItem, updatedValue.roundToInt()),
                            localPrefTimeInMill = lastSyncTimeToServer,
                            tracksProgressMap = contentsProgressMap
                        )


                    }

                    // Set after the progress write, so a server finished flag holds even when the
                    // flag was cleared above.
                    if (progressModel.isMarkAsFinished) {
                        UserAccountPrefsHelper
                            .getInstance(context).updateMarkAsFinishedState(
                                bookItem.objectId,
                                true,
                                finishedMap
                            )

                    }

                }

                // Local copy is ahead: push it to the server
                (serverBookProgress < localProgress) -> {

                    // Calls back into updateProgressToServer, which merges the server's answer
                    // through this method again; the push repeats only while local stays ahead.
                    val isLocalBookMarkAsFinished =
                        userPreference.isBookMarkedAsFinished(bookItem.objectId)

                    if (isLocalBookMarkAsFinished) {
                        updateProgressToServer(
                            context,
                            true,
                            bookItem.bookId,
                            localBookProgress
                        )
                    } else {
                        updateProgressToServer(
                            context,
                            false,
                            bookItem.bookId,
                            localBookProgress
                        )
                    }


                }
                else -> {
                }
            }

        }

    }


    /**
     * Used only during play-all from a list. It picks the next book's object id from the queue,
     * fetches more list entries when the queue runs out, loads that book's data, and, when
     * isNeedNextBook is set, tells the player on the main thread to load it.
     */
    suspend fun checkForNextBookIfFromPlayAll(
        context: Context,
        audioPlayerHelper: AudioPlayerHelper,
        isNeedNextBook: Boolean = false,
        scope: CoroutineScope? = null
    ) {
        // Every other playback path leaves the queue untouched.
        if (!audioPlayerHelper.isFromListPlayAll) return

        val repository by lazy { SessionAccountRepository() }
        val bookRepository by lazy { BookRepository() }

        val playListCurrentInfo = audioPlayerHelper.currentPlayListInfo
        val playListProgress = UserAccountPrefsHelper.getInstance(context)
            .getProgressForPlayList(playListCurrentInfo?.currentListId ?: 0L)

        val currentBookObjIdForQueue =
            audioPlayerHelper.currentAudioBookItem?.objectId

        // An empty string means no next key was found in the current queue.
        var nextBookObjIdForQueue: String = AppUtils.getNextKeyFromAudioMap(
            previousPlayedKey = currentBookObjIdForQueue,
            audioItemList = playListCurrentInfo?.audioBooksQueueMap,
            playListProgress = playListProgress
        ) ?: ""

        // Next book is already loaded in the queue
        if (playListCurrentInfo?.audioBooksQueueMap?.get(
                nextBookObjIdForQueue
            ) != null && isNeedNextBook && scope != null
        ) {
            scope.launch(Dispatchers.Main) {
                audioPlayerHelper.loadNextBookAudio(nextBookObjIdForQueue)
            }
            return
        }

        if (nextBookObjIdForQueue.isEmpty()) {


            // Example: with a book count of 5 and 3 listened books, 3 < 4, so another page is
            // fetched. With the default count of 1, 0 < 0 is false and nothing is fetched.
            val finishedCount = playListProgress?.bookListenedStateMap?.size ?: 0

            val bookCount = playListCurrentInfo?.playListInfoItem?.bookCount ?: 1

            // More books of the list remain: fetch the next page into the queue
            if (finishedCount < bookCount - 1) {

                // Asks for up to 100 books starting at the stored offset of the current list.
                val response =
                    repository.getBooksForPlayList(
                        playListCurrentInfo?.currentListId ?: 0L,
                        100,
                        playListCurrentInfo?.offsetLimitForPlayListReq ?: 0
                    )

                when (response) {
                    is IRNetworkResult.Success -> {
                        if (response.response.isSuccessful) {
                            val resp = response.response.body() as? PlayListBooksInfoResponse
                            resp?.listTitleInfo?.let { booksItemsList ->
                                if (booksItemsList.isNotEmpty()) {
                                    // New ids enter the queue with null data, and the next id ends
                                    // up as the last id of the page.
                                    for (booksItem in booksItemsList) {
                                        playListCurrentInfo?.audioBooksQueueMap?.put(
                                            booksItem.objectId,
                                            null
                                        )
                                        nextBookObjIdForQueue = booksItem.objectId
                                    }

                                    // Drop already listened books, except the last played one
                                    val queueIterator =
                                        playListCurrentInfo?.audioBooksQueueMap?.iterator()
                                    while (queueIterator?.hasNext() == true) {
                                        val element = queueIterator.next()
                                        val key = element.key

                                        if (audioPlayerHelper.currentPlayListInfo?.audioBooksQueueMap?.containsKey(
                                                key
                                            ) == true && playListProgress?.bookListenedStateMap?.containsKey(
                                                key
                                            ) == true && playListProgress.lastPlayedBookObjId != key
                                        ) {
                                            queueIterator.remove()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else -> {

                    }
                }
            }
        }

        // Still no next id after the fetch: the player is called with an empty id, and nothing
        // more is loaded.
        if (nextBookObjIdForQueue.isEmpty()) {
            if (scope != null)
                scope.launch(Dispatchers.Main) {
                    audioPlayerHelper.loadNextBookAudio("")
                }

            return
        }


        // Returns when the id already has a request entry, or when the list info or its request
        // map is null.
        if (playListCurrentInfo?.makingReqForBookItems?.containsKey(nextBookObjIdForQueue) != false) return

        // Marked before the network call, so a second call for the same id while this one runs
        // stops at the check above.
        playListCurrentInfo.makingReqForBookItems?.put(nextBookObjIdForQueue, true)

        when (val booksItemNetResponse =
            bookRepository.getBookData(context, nextBookObjIdForQueue)) {
            is IRNetworkResult.Success -> {

                val booksItem = booksItemNetResponse.response.body() as? BooksItem

                // Stores the fetched data under the returned object id, or under the requested id
                // when the body is not a BooksItem, in which case the value is null.
                playListCurrentInfo.audioBooksQueueMap?.put(
                    booksItem?.objectId ?: nextBookObjIdForQueue,
                    booksItem
                )

                // Without data, or when no switch was asked for, the book only stays cached in the
                // queue.
                if (booksItem == null || !isNeedNextBook) return

                // With a null scope the data is cached, but the player is not told.
                scope?.launch(Dispatchers.Main) {
                    audioPlayerHelper.loadNextBookAudio(
                        nextBookObjIdForQueue
                    )
                }
                return
            }
            is IRNetworkResult.Failure -> {
                Timber.d("Book fetching failed for playlist - playall - " + booksItemNetResponse.errorMessage)
                return
            }
            is IRNetworkResult.Requesting -> {
                return
            }
        }
    }


    // The list sync worker's name for updateListProgressToServer.
    suspend fun updListProgressPlaceholder(context: Context, markAsFinished: Boolean, listId: Long, progress: PlayListProgress?) =
        updateListProgressToServer(context, markAsFinished, listId, progress)

    /**
     * Sends one list's progress to the server and merges the first returned model into local list
     * progress. It does nothing when the device is known to be offline or progress is null.
     */
    suspend fun updateListProgressToServer(
        context: Context,
        markAsFinished: Boolean,
        listId: Long,
        progress: PlayListProgress?
    ) {
        // Only a known offline state skips the sync; an unknown state still tries
        val isNetworkAvailable =
            SessionManagerHelper.getInstance().networkLiveData.value
        if (isNetworkAvailable == false) {
            return
        }

        val repository by lazy { SessionAccountRepository() }

        if (progress == null) return
        // The request carries a one-element list holding the given progress.
        val listItem = listOf(progress)
        val createdFrom = CreatedFrom("Android")
        val listProgressModel = ListProgressRequestModel(
            markAsFinished = markAsFinished,
            createdFrom = listOf(createdFrom),
            updatedFrom = listOf(createdFrom),
            progress = listItem,
            listId = listId
        )


        val listProgressModelCall = repository.updateUserListsProgress(listProgressModel)
        when (listProgressModelCall) {
            is IRNetworkResult.Failure -> {
                return
            }
            is IRNetworkResult.Requesting -> {
                return
            }
            is IRNetworkResult.Success -> {
                // A non-matching or missing body ends the method without a local merge.
                val listProgressModel =
                    listProgressModelCall.response.body() as? LibraryListProgressModel ?: return

                listProgressModel.let {

                    val progressModels =
                        listProgressModel.progressModels ?: return
                    if (progressModels.isEmpty()) return
                    val listOfProgressModels = progressModels[0]

                    checkAndUpdateLocalListsProgress(
                        context = context,
                        progressModel = listOfProgressModels
                    )
                }
                return
            }
        }
    }


    /**
     * Merges a server list progress model into local storage, but only for lists found among the
     * user's lists.
     */
    suspend fun checkAndUpdateLocalListsProgress(
        context: Context,
        progressModel: ListProgressModel?
    ) {

        if (progressModel == null) return

        // The progress field is a JSON array of list progress entries.
        val progressItem: List<PlayListProgress> = JsonUtils.getDefaultGson().fromJson(
            progressModel.progress,
            object : TypeToken<List<PlayListProgress>>() {}.type
        )

        if (progressItem.isEmpty()) return

        val packedList = progressItem.sortedByDescending { it.playListProgress }

        // After sorting high to low, this is the entry with the highest list progress reported by
        // the server.
        val localProgress = packedList[0]

        var listProgress: PlayListProgress?

        val accountPreference: UserAccountPrefsHelper =
            UserAccountPrefsHelper.getInstance(context)

        var localPlayListProgress: PlayListProgress

        val serverListObject = accountPreference.getPlayListFromUserPlayList(progressModel.listId)
        // Both checks must pass, and the stored list's own id is used for every read and write
        // that follows.
        if (accountPreference.isListIsInUserLists(progressModel.listId) && serverListObject != null) {
            val listId = serverListObject.listId
            listProgress = accountPreference.getProgressForPlayList(listId)
            // A list with no local progress counts as 0, so any positive server value is newer.
            val offlinePlayListProgress = listProgress?.playListProgress ?: 0f
            val prog = localProgress.playListProgress

            val lastSyncTimeToServer =
                AppUtils.convertIso8601ToMilliSeconds(
                    progressModel.lastUpdatedTime,
                    AppUtils.ISO_TIME_FORMAT_WITH_MILLI_SEC
                )

            // With no local entry the time is 0, so any parseable server time wins.
            val lastSyncTimeToLocal = listProgress?.localPrefTimeInMill ?: 0L

            // As with books, a newer server time wins even over higher local progress.
            if (prog > offlinePlayListProgress || lastSyncTimeToServer > lastSyncTimeToLocal) {
                // Below complete and not finished: take the server entry and clear the finished
                // flag.
                if (localProgress.playListProgress < 1f && !progressModel.isMarkAsFinished) {
                    localPlayListProgress = localProgress
                    UserAccountPrefsHelper.getInstance(context)
                        .updateMarkAsFinishedStateForList(
                            listId,
                            false
                        )
                    // The local time is stamped with the server's time so that the next compare
                    // sees equal times unless the server changes again.
                    localPlayListProgress.localPrefTimeInMill = lastSyncTimeToServer
                    accountPreference.updatePlayListProgress(listId, localPlayListProgress)
                } else if (localProgress.playListProgress == 1f && !progressModel.isMarkAsFinished) {
                    localPlayListProgress = localProgress
                    UserAccountPrefsHelper.getInstance(context)
                        .updateMarkAsFinishedStateForList(
                            listId,
                            false
                        )

                    localPlayListProgress.localPrefTimeInMill = lastSyncTimeToServer
                    accountPreference.updatePlayListProgress(
                        listId,
                        localPlayListProgress
                    )
                } else if (progressModel.isMarkAsFinished) {
                    localPlayListProgress = localProgress
                    UserAccountPrefsHelper
                        .getInstance(context)
                        .updateMarkAsFinishedStateForList(
                            listId,
                            true
                        )
                    localPlayListProgress.localPrefTimeInMill = lastSyncTimeToServer
                    accountPreference.updatePlayListProgress(listId, localPlayListProgress)
                }
            } else if (prog < offlinePlayListProgress) {
                // Local is ahead: the push sends local progress with the locally stored finished
                // flag, and the answer comes back through this method.
                updateListProgressToServer(
                    context,
                    accountPreference.isListMarkedAsFinished(listId),
                    listId,
                    listProgress
                )
            }
        }
        return
    }

}
