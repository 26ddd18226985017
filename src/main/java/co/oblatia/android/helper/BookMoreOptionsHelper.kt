/*
 * Coordinates a user's library membership, book and playlist downloads, mark-as-finished state and
 * account sync, and reports their progress to the UI through LiveData. Each public call first
 * updates the stored account data through UserAccountPrefsHelper, then enqueues WorkManager
 * requests or fetches book data in a coroutine, and finally publishes the new state. The shared
 * in-memory maps (downloadingBooksMap, downloadResponseMap, downloadingAudioFilesMap and
 * downloadListMap) hold in-flight state, and the LiveData fields publish those same map objects. A
 * playlist download puts its Requesting entry in downloadListMap before starting its books, so
 * that updateIfAnyListDownload can find the entry as each book finishes.
 */
package co.oblatia.android.helper

import android.content.Context
import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager

import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.model.BookProgress
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.LibraryBookUpdates
import co.oblatia.android.model.LibrarySyncBooksModel
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.model.PolicyModel
import co.oblatia.android.model.UserAccount
import co.oblatia.android.network.DownloadBookResult
import co.oblatia.android.network.DownloadBookStatus
import co.oblatia.android.network.DownloadList
import co.oblatia.android.network.DownloadListStatus
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.BookRepository
import co.oblatia.android.utils.AppServerCallUtils
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.JsonUtils
import co.oblatia.android.worker.CardsSyncWorker
import co.oblatia.android.worker.DownloadAudioFilesWorker
import co.oblatia.android.worker.LibraryBookProgressWorker
import co.oblatia.android.worker.LibraryBookWorker
import co.oblatia.android.worker.PlayListsSyncWorker
import co.oblatia.android.worker.UserAccSyncWorker

import com.google.gson.reflect.TypeToken

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Process-wide singleton; the constructor is private, so instances come only from getInstance.
 */
class BookMoreOptionsHelper private constructor(private val context: Context) {

    companion object {

        /**
         * Volatile, so a write made inside the synchronized block is visible to threads that read
         * it on the fast path without taking the lock.
         */
        @Volatile
        private var instance: BookMoreOptionsHelper? = null

        /**
         * Double-checked locking: the first call creates the instance and keeps its context, and
         * later calls return that instance and ignore their context argument.
         */
        fun getInstance(context: Context): BookMoreOptionsHelper {
            return instance ?: synchronized(this) {
                instance ?: BookMoreOptionsHelper(context).also { instance = it }
            }
        }
    }

    /**
     * The scope has no dispatcher, so its coroutines run on Dispatchers.Default; every LiveData
     * setValue inside them is wrapped in withContext(Dispatchers.Main), because setValue must run
     * on the main thread.
     */
    private val coroutineScope = CoroutineScope(Job())
    /**
     * The repository is created lazily, on the first book-data fetch in downloadFullBookItem.
     */
    private val repository: BookRepository by lazy {
        BookRepository()
    }


    /**
     * List Download Response:
     * Livedata to send the list download states to Ui.
     */
    var downloadListMutableLiveData: MutableLiveData<HashMap<Long, DownloadList>> = MutableLiveData()

    /**
     * List Download Response :
     * Hashmap to store the lists that are added to download and remove once the download is completed.
     */
    val downloadListMap: HashMap<Long, DownloadList> = HashMap()


    /**
     * Library Response:
     * Livedata to notify Ui once a book is added to or removed from the library.
     */
    var libraryMutableLiveData: MutableLiveData<Boolean> = MutableLiveData()


    /**
     * Book Download Response:
     * Livedata to send the book download states to Ui.
     */
    var downloadMutableLiveData: MutableLiveData<HashMap<String, DownloadBookResult>> =
        MutableLiveData()

    /**
     * Book Download Response:
     * Hashmap to store the download state of each book by its object id.
     */
    var downloadResponseMap: HashMap<String, DownloadBookResult> = HashMap()

    /**
     * Book Download Response:
     * Response map variable to track of book download status once the request or response come
     */
    var downloadingBooksMap: HashMap<String, DownloadBookStatus> = HashMap()

    /**
     * Book Download Response:
     * Response map to track the status of audiofiles download progress once the audio files download is running
     */
    var downloadingAudioFilesMap: HashMap<String, DownloadBookStatus> = HashMap()

    /**
     * Uses the application context, so WorkManager does not depend on whichever context was passed
     * to getInstance.
     */
    val workManager = WorkManager.getInstance(context.applicationContext)
    /**
     * Exposes WorkInfo only for requests carrying the exact tag "Download"; tags built as
     * "Download:" plus an id are different strings.
     */
    val outputWorkInfos: LiveData<List<WorkInfo>> = workManager.getWorkInfosByTagLiveData("Download")

    /**
     * Runs once, when the singleton is first created, and cancels every unfinished WorkManager
     * request of the app, including queued library, sync and audio-download work.
     */
    init {
        workManager.cancelAllWork()
    }

    /**
     * Enqueues four independent one-time requests (account, cards, book progress, playlists), each
     * held until the device is connected. They are not chained, so WorkManager may run them in any
     * order or in parallel.
     */
    fun syncUser() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val userAccWorker = OneTimeWorkRequestBuilder<UserAccSyncWorker>()
            .addTag("Library:")
            .setConstraints(constraints)
            .build()
        workManager.enqueue(userAccWorker)

        val cardsWorker = OneTimeWorkRequestBuilder<CardsSyncWorker>()
            .addTag("Cards")
            .setConstraints(constraints)
            .build()
        workManager.enqueue(cardsWorker)

        val bookProgressWorker = OneTimeWorkRequestBuilder<LibraryBookProgressWorker>()
            .addTag("BooksProgress")
            .setConstraints(constraints)
            .build()
        workManager.enqueue(bookProgressWorker)

        val listsWorker = OneTimeWorkRequestBuilder<PlayListsSyncWorker>()
            .addTag("List")
            .setConstraints(constraints)
            .build()
        workManager.enqueue(listsWorker)
    }

    /**
     * Reconciles the live library list and the server's update list with locally pending
     * add/remove requests. It rewrites the stored library list and returns which pending book ids
     * should end up active or inactive. It returns an empty model when there is no account email
     * or no server response.
     */
    fun reRequestTheFailedLibBooks(
        libraryBooksList: MutableList<BooksItem>?,
        libraryResponse: List<LibraryBookUpdates>?
    ): LibrarySyncBooksModel {
        val userAccountPrefsHelper = UserAccountPrefsHelper.getInstance(context)
        val failedBooksPrefsMap = userAccountPrefsHelper.failedRequestsMapFromPrefs
        val libraryUpdatesModel = LibrarySyncBooksModel()
        if (userAccountPrefsHelper.emailFromAccount.isEmpty()) {
            return libraryUpdatesModel
        }

        // A null or empty server response ends the call here, so the failed-request map is not
        // examined at all in that case.
        if (libraryResponse == null || libraryResponse.isEmpty()) return libraryUpdatesModel

        if (libraryResponse.isEmpty() && failedBooksPrefsMap.isNullOrEmpty()) {
            return libraryUpdatesModel
        }

        /** Maps for these objects is maintained to avoid iterating loop over these list again and again to check any book present in list or not
         * So better to store in hashmap the books ids as key and book object as value.
         */
        val serverBooksMap: MutableMap<Long, LibraryBookUpdates> = HashMap()
        val localBooksMap: MutableMap<Long, BooksItem> = HashMap()
        val libraryBooksMap: MutableMap<Long, BooksItem> = HashMap()
        val activeBookIds: LinkedHashSet<Long> =
            LinkedHashSet()
        val inActiveBookIds: LinkedHashSet<Long> =
            LinkedHashSet()

        /** Prepare the server models list to avoid iterating loop over these list again and again to check any book present in list or not
        So better to store in hashmap the books ids as key and book object as value. */
        for (serverItem in libraryResponse) {
            // Keyed by bookId; if the response holds the same bookId twice, the later item
            // overwrites the earlier one.
            serverBooksMap[serverItem.bookId] = serverItem
        }

        /** Prepare the local library books list to avoid iterating loop over these list again and again to check any book present in list or not
        So better to store in hashmap the books ids as key and book object as value. */
        for (localItem in userAccountPrefsHelper.libraryBooksList) {
            localBooksMap[localItem.bookId] = localItem
        }

        /** Prepare the live library books list to avoid iterating loop over these list again and again to check any book present in list or not
        So better to store in hashmap the books ids as key and book object as value. */
        if (libraryBooksList != null && libraryBooksList.isNotEmpty()) {
            for (liveItem in libraryBooksList) {
                libraryBooksMap[liveItem.bookId] = liveItem
            }
        }

        /*
        * After the getting server response if book is not available books then remove them from local books list as well as from
        * userAccountPrefs
        */
        if (libraryBooksList != null && libraryBooksList.isNotEmpty()) {
            // Works on a copy of the stored list, so the stored list changes only once, through
            // updateLibraryBooksList below.
            val tempLocalBooksList: MutableList<BooksItem> =
                ArrayList(userAccountPrefsHelper.libraryBooksList)
            /*
                Remove the book if that book is not present in server side book list and failed to added book prefs list.
             */
            val iterator = tempLocalBooksList.iterator()
            while (iterator.hasNext()) {
                val modes = iterator.next()
                // A stored book survives only if the live list still has it or it still has a
                // pending request. For example, a stored book 5 that is missing from the live list
                // and has no pending entry is dropped.
                if (!libraryBooksMap.containsKey(modes.bookId) && !failedBooksPrefsMap.containsKey(modes.bookId)) {
                    iterator.remove()
                }
            }
            // Appends live books that are not stored yet, except those with a pending request; the
            // pending request's own outcome decides those books instead.
            for (liveItem in libraryBooksList) {
                if (!localBooksMap.containsKey(liveItem.bookId)) {
                    if (!failedBooksPrefsMap.containsKey(liveItem.bookId)) tempLocalBooksList.add(
                        liveItem
                    )
                }
            }
            // Reached only when the live list is non-empty; with a null or empty live list the
            // stored library list is left as it is.
            userAccountPrefsHelper.updateLibraryBooksList(tempLocalBooksList)
        }

        /*
        This part of the code is responsible about the re-check of failed books.
         */
        if (failedBooksPrefsMap.size > 0) {
            // Each pending id goes into exactly one of the two ordered sets.
            for (bookId in failedBooksPrefsMap.keys) {
                // book is not in the server response, so decide by its locally stored state
                if (!serverBooksMap.containsKey(bookId)) {
                    // The server has no record of this book, so the locally stored entry decides.
                    // If it is active and not yet in the library, it is queued as active. If it is
                    // inactive, or its isActive is null or false, it is queued as inactive.
                    val booksItem = failedBooksPrefsMap[bookId]
                    if (booksItem?.isActive == true) {
                        if (!userAccountPrefsHelper.checkCurrentBookIsInLibrary(bookId)) {
                            activeBookIds.add(bookId)
                        }
                    } else {
                        inActiveBookIds.add(bookId)
                    }
                } else {
                    /*
                    If server book list contains the failed book then check for the further action based on server time and local pref time.
                     */
                    val booksItem = serverBooksMap[bookId]
                    val lastUpdatedAt = booksItem?.lastUpdatedAt ?: ""
                    val serverTimeInMill = AppUtils.convertIso8601ToMilliSeconds(
                        lastUpdatedAt, AppUtils.ISO_TIME_FORMAT_WITH_MILLI_SEC
                    )
                    val modes = failedBooksPrefsMap[bookId]
                    // A missing local timestamp becomes 0, so any positive server timestamp wins
                    // the comparison below.
                    val localPrefTimeInMill = modes?.localPrefTimeInMill ?: 0L
                    Timber.e("Time period of server....$serverTimeInMill.....local: $localPrefTimeInMill")
                    // the newer of the server and local states decides
                    val isActive =
                        if (serverTimeInMill > localPrefTimeInMill) {
                            val temp = serverBooksMap[bookId]
                            temp?.isActive ?: false
                        } else {
                            val temp = failedBooksPrefsMap[bookId]
                            temp?.isActive ?: false
                        }

                    if (isActive) activeBookIds.add(bookId) else inActiveBookIds.add(
                        bookId
                    )
                }
            }
            // Both sets are assigned only when at least one pending entry exists; otherwise the
            // returned model keeps its default values.
            libraryUpdatesModel.activeBookIds = activeBookIds
            libraryUpdatesModel.inActiveBookIds = inActiveBookIds
        }
        return libraryUpdatesModel
    }

    /**
     * Ignores a null item, a bookId of 0 or less, an explicitly offline network state (a null
     * network value passes the check) and a signed-out account.
     */
    fun addBookToLibraryBooks(item: BooksItem?) {
        if (item == null || item.bookId <= 0) return
        if (SessionManagerHelper.getInstance().networkLiveData.value == false) return
        val userAccountPrefsHelper = UserAccountPrefsHelper.getInstance(context)
        if (userAccountPrefsHelper.emailFromAccount.isEmpty()) {
            return
        }

        AnalyticsUtils.logBookToLibraryEvent(context, item, true)
        // The local library is updated optimistically, before the server request is even queued.
        userAccountPrefsHelper.updateLibBookToUserAccPrefs(item, true)

        /*
        Add book to failedRequest books to track the failed book requesting.
         */
        val requestsModel = LibraryBookUpdates(item.bookId, booksItem = item)
        // Records a pending entry keyed by bookId; a later add or remove of the same book replaces
        // it.
        userAccountPrefsHelper.failedBooksPrefsMap[item.bookId] = requestsModel

        // The LiveData flag is set on the main thread, then a LibraryBookWorker is queued. It
        // receives the Long bookId under "selected_book_id", and "extra_boolean" set to true for
        // an add.
        coroutineScope.launch {
            withContext(Dispatchers.Main) {
                libraryMutableLiveData.value = true
            }
            val data2 = Data.Builder()
                .putLong("selected_book_id", item.bookId)
                .putBoolean("extra_boolean", true)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val booksWorker = OneTimeWorkRequestBuilder<LibraryBookWorker>()
                .addTag("Library:" + item.bookId)
                .setInputData(data2)
                .setConstraints(constraints)
                .build()
            workManager.enqueue(booksWorker)
        }
    }

    /**
     * The mirror of addBookToLibraryBooks. It needs a signed-in account, but it does not check the
     * network state or that bookId is positive.
     */
    fun removeBookFromLib(item: BooksItem?) {
        if (item == null) {
            return
        }
        val userAccountPrefsHelper = UserAccountPrefsHelper.getInstance(context)
        if (userAccountPrefsHelper.emailFromAccount.isEmpty()) {
            return
        }

        AnalyticsUtils.logBookToLibraryEvent(context, item, false)
        val pendingBooksModel = LibraryBookUpdates(item.bookId, booksItem = item)
        // The pending entry is recorded before the library prefs are changed, the reverse of the
        // order used when adding.
        userAccountPrefsHelper.failedBooksPrefsMap[item.bookId] = pendingBooksModel
        userAccountPrefsHelper.updateLibBookToUserAccPrefs(item, false)

        coroutineScope.launch {

            withContext(Dispatchers.Main) {
                libraryMutableLiveData.value = true
            }
            // The same worker and tag as an add; "extra_boolean" set to false marks a removal.
            val data2 = Data.Builder()
                .putLong("selected_book_id", item.bookId)
                .putBoolean("extra_boolean", false)
                .build()
            val constraints2 = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val myRequest2 = OneTimeWorkRequestBuilder<LibraryBookWorker>()
                .addTag("Library:" + item.bookId)
                .setInputData(data2)
                .setConstraints(constraints2)
                .build()
            workManager.enqueue(myRequest2)

            // Runs on the background coroutine, after the removal request has been queued.
            userAccountPrefsHelper.removeBookFromProgressBooks(item.objectId)
        }
    }

    /** 1. To find the book in that list from userAccountPrefs book list
     * 2. If the book is present, then compare the updatedAt field of both book item
     * 3. If updatedAt field is not same then download the book again
     */
    fun checkAnyUpdateForDownloadedBook(bookItem: BooksItem) {
        // Acts only on a book that is already stored as downloaded and whose updatedAt differs
        // from the given item. If that book is still in downloadingBooksMap, downloadFullBookItem
        // treats the call as a cancel, not as a fresh download.
        val book =
            UserAccountPrefsHelper.getInstance(context).getDownloadedBook(bookItem.objectId)
        if (book != null && book.updatedAt != bookItem.updatedAt) {
            downloadFullBookItem(bookItem)
        }
    }

    /**
     * Starts or deletes the download of a playlist's books. It uses LiveData.value, so it must be
     * called on the main thread. A null playListInfoItem makes the call do nothing, even for a
     * delete request.
     */
    fun downloadPlayList(
        playListId: Long,
        playListInfoItem: PlayListInfoItem?,
        listObjectIds: List<String>,
        isDeleteRequest: Boolean = false
    ) {
        if (playListInfoItem == null) return
        // Collects the ids of all the list's books; in the download path, this set becomes the
        // pending set of the Requesting entry.
        val set: MutableSet<String> = HashSet()
        for (data: String in listObjectIds) {
            set.add(data)
            if (isDeleteRequest) {
                // A delete cancels each book still downloading, removes it from stored downloads
                // and reports Success with the cancelled status. Books that are not downloading
                // are left to removePlayListFromDownloads below.
                if (downloadingBooksMap.containsKey(data)) {
                    val downloadBookStatus = downloadingBooksMap[data]
                    downloadBookStatus?.job?.cancel(CancellationException("User Cancelled the book download"))
                    downloadingBooksMap.remove(data)
                    UserAccountPrefsHelper.getInstance(context).removeBookFromDownloads(data)
                    downloadResponseMap[data] =
                        DownloadBookResult.Success(downloadBookStatus)
                    downloadMutableLiveData.value = downloadResponseMap
                }
            }
        }
        if (isDeleteRequest) {
            UserAccountPrefsHelper.getInstance(context)
                .removePlayListFromDownloads(playListId, listObjectIds, true)
            downloadListMap.remove(playListId)
            downloadListMutableLiveData.value = downloadListMap
            return
        }

        AnalyticsUtils.logListEvent(context, "List Downloaded", playListInfoItem)
        val playListDownload = DownloadList.Requesting(
            playListId,
            playListInfoItem,
            set
        )
        downloadListMap[playListId] = playListDownload
        downloadListMutableLiveData.value = downloadListMap
        // Set when at least one book still needs, or is already getting, a download.
        var isAnyBookIsDownloading = false
        for (bookObjId in listObjectIds) {
            // A bare item with only objectId set; the stored downloaded copy, or the fetched book,
            // supplies the other fields later.
            val bookItem = BooksItem()
            bookItem.objectId = bookObjId
            // An already downloaded book is reported done at once and dropped from the pending
            // set. Its title is then added to the stored list, built from the stored copy when one
            // exists.
            if (UserAccountPrefsHelper.getInstance(context).isBookInDownloads(bookObjId)) {
                // book is already downloaded, so only add it to the list's titles
                downloadResponseMap[bookItem.objectId!!] =
                    DownloadBookResult.Success(DownloadBookStatus(booksItem = bookItem))
                downloadMutableLiveData.value = downloadResponseMap
                playListDownload.bookObjIds.remove(bookObjId)
                val info = ListTitleInfo(playListId)
                val bookItem1 =
                    UserAccountPrefsHelper.getInstance(context).getDownloadedBook(bookObjId)
                        ?: bookItem
                val listTitleInfo = info.convertBookItemToTitle(bookItem1)
                UserAccountPrefsHelper.getInstance(context).addTitleToDownloadedList(
                    playListId, listTitleInfo, playListInfoItem
                )
            } else {
                // A book already in flight is not started again, because a second
                // downloadFullBookItem call for the same id would cancel it.
                if (!downloadingBooksMap.containsKey(bookItem.objectId)) {
                    downloadFullBookItem(bookItem, playListId)
                }
                isAnyBookIsDownloading = true
            }
        }
        // Example: with three ids that are all already downloaded, the pending set ends empty, so
        // the list is saved as completed and leaves the in-progress map. If one id still
        // downloads, the Requesting entry stays until updateIfAnyListDownload empties its set.
        if (!isAnyBookIsDownloading) {
            downloadListMap[playListId] = DownloadList.Success(DownloadListStatus(playListId))
            downloadListMap.remove(playListId)
            playListDownload.playListInfoItem.isCompleted = true
            UserAccountPrefsHelper.getInstance(context)
                .addPlayListToDownloads(playListId, playListDownload.playListInfoItem)
            downloadListMutableLiveData.value = downloadListMap
        } else {
            downloadListMutableLiveData.value = downloadListMap
        }
    }

    /**
     * Uses postValue, so it can be called off the main thread. The publish is asynchronous and
     * carries the same map object.
     */
    fun removeListFromDownloads(
        listId: Long,
        listOfBooks: List<String>,
        listIsEmpty: Boolean = false
    ) {
        downloadListMap.remove(listId)
        UserAccountPrefsHelper.getInstance(context)
            .removePlayListFromDownloads(listId, listOfBooks, listIsEmpty)
        downloadListMutableLiveData.postValue(downloadListMap)
    }

    /**
     * To handle the download functionality for individual book
     */
    fun downloadBook(bookItem: BooksItem) {
        // book is already downloaded, so report it as done
        if (UserAccountPrefsHelper.getInstance(context).isBookInDownloads(bookItem.objectId!!)) {
            downloadResponseMap[bookItem.objectId!!] =
                DownloadBookResult.Success(DownloadBookStatus(booksItem = bookItem))
            downloadMutableLiveData.value = downloadResponseMap
            return
        }
        downloadFullBookItem(bookItem)
    }

    /**
     * To handle the download functionality for individual book and that book is added to userAccPrefs array
     * Once all the files at successfully downloaded to local storage directory.
     */
    private fun downloadFullBookItem(bookItem: BooksItem, listId: Long = 0) {
        // if the book is already downloading, cancel the current download and remove it from the respective arrays
        var isBookDownloadCompleted = false
        val bookObjId = bookItem.objectId!!
        val downloadBookStatus = DownloadBookStatus(booksItem = bookItem)
        downloadBookStatus.bookObjId = bookObjId
        downloadBookStatus.progress = 0
        if (downloadingBooksMap.containsKey(bookObjId)) {
            val bookStatus = downloadingBooksMap[bookObjId]
            bookStatus?.job?.cancel(CancellationException("User Cancelled the book download"))
            downloadingBooksMap.remove(bookObjId)
            removeBookFromDownloads(bookItem)
            downloadResponseMap[bookObjId] = DownloadBookResult.Success(bookStatus)
            downloadMutableLiveData.value = downloadResponseMap
            return
        }
        downloadingBooksMap[bookObjId] = downloadBookStatus
        downloadResponseMap[bookObjId] = DownloadBookResult.Requesting
        downloadMutableLiveData.value = downloadResponseMap
        // launch(Job()) gives this coroutine its own parent Job, so cancelling it through
        // downloadBookStatus.job does not affect the helper's scope or its other coroutines.
        downloadBookStatus.job = coroutineScope.launch(Job()) {
            when (val response = repository.getBookData(context, bookObjId)) {
                is IRNetworkResult.Failure -> {
                    // On failure the book stops counting as downloading, its audio work is
                    // cancelled and a Failure is published. The response entry is then removed
                    // from the map, so the next publish no longer carries that failure.
                    downloadingBooksMap.remove(bookObjId)
                    withContext(Dispatchers.Main) {
                        downloadResponseMap[bookObjId] = DownloadBookResult.Failure(context.resources.getString(R.string.oops_error_text))
                        workManager.cancelAllWorkByTag("Download:" + bookItem.objectId)
                        downloadMutableLiveData.value = downloadResponseMap
                        downloadResponseMap.remove(bookObjId)
                    }
                }
                is IRNetworkResult.Requesting -> {
                }
                is IRNetworkResult.Success -> {
                    // A null body, or a body that is not a BooksItem, yields null and takes the
                    // no-audio path below.
                    val book: BooksItem? = response.response.body() as? BooksItem
                    if (book != null && book.audio != null && book.audio!!.isNotEmpty()) {
                        // set the book response to book status
                        downloadBookStatus.booksItem = book
                        downloadingBooksMap[bookObjId] = downloadBookStatus
                        downloadingAudioFilesMap[bookObjId] = downloadBookStatus
                        // Download all the files
                        downloadAudioFiles(this, book, listId)
                        withContext(Dispatchers.Main) {

                            // A downloaded book is also added to the library, if it is not already
                            // there.
                            if (!UserAccountPrefsHelper.getInstance(context)
                                    .checkCurrentBookIsInLibrary(bookItem.bookId)
                            ) {
                                AnalyticsUtils.logBookDownloadToDeviceEvent(context, bookItem)
                                addBookToLibraryBooks(bookItem)
                            }
                        }
                    } else isBookDownloadCompleted = true
                    withContext(Dispatchers.Main) {
                        // True only when no audio list came back. The book is stored as
                        // downloaded, its playlist entry is updated, and progress is set to 100
                        // before Success is published.
                        if (isBookDownloadCompleted) {
                            // No audio files to fetch, so the book download is complete.
                            UserAccountPrefsHelper.getInstance(context).addBookToDownloads(book)
                            downloadingBooksMap.remove(bookObjId)
                            updateIfAnyListDownload(listId, book ?: bookItem)
                            downloadBookStatus.progress = 100
                            downloadResponseMap[bookObjId] =
                                DownloadBookResult.Success(downloadBookStatus)
                            downloadMutableLiveData.value = downloadResponseMap
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a signed audio URL from the stored account's policy, signature and user. It adds them
     * as query parameters only while the policy's expiry time is still in the future; otherwise
     * the unmodified initial Uri is returned.
     */
    fun getFormattedAudioUrl(baseAudioUrl: String): Uri {
        var updatedUrl: Uri = Uri.parse("")
        val userAcc: UserAccount? = UserAccountPrefsHelper.getInstance(context).userAccount
        if (userAcc != null && baseAudioUrl.isNotEmpty() && !userAcc.policy.isNullOrEmpty()) {
            // The policy string is passed through decode() and parsed with Gson into a
            // PolicyModel.
            val policyModel: PolicyModel = JsonUtils.getDefaultGson().fromJson(
                userAcc.policy!!.decode(),
                object : TypeToken<PolicyModel>() {}.type
            )

            // The expiry comes from the first statement's dateLessThan epoch value, in seconds. A
            // missing value becomes 0, which never passes the check below.
            val timeStampInSeconds: Long = (policyModel.statement?.get(0)?.condition
                ?.dateLessThan?.aWSEpochTime) ?: 0

            val currentTimeInSeconds: Long = System.currentTimeMillis().div(1000)
            // Strict comparison. For example, an expiry of 1000 and a current time of 999 seconds
            // gives the signed URL, while a current time of 1000 does not.
            if (currentTimeInSeconds < timeStampInSeconds) {
                updatedUrl = Uri.parse(baseAudioUrl).buildUpon()
                    .appendQueryParameter("Policy", userAcc.policy)
                    .appendQueryParameter("Signature", userAcc.signature)
                    .appendQueryParameter("Key-Pair-Id", userAcc.user)
                    .build()

            }
        }
        return updatedUrl
    }

    /**
     * Same check and output as the account-based overload, but with caller-supplied credentials.
     * It returns early when any of the three is null or empty.
     */
    fun getFormattedAudioUrl(
        baseAudioUrl: String,
        policy: String?,
        signature: String?,
        user: String?
    ): Uri {
        var resultUrl: Uri = Uri.parse("")
        if (policy.isNullOrEmpty() || signature.isNullOrEmpty() || user.isNullOrEmpty()) return resultUrl
        val policyModel: PolicyModel = JsonUtils.getDefaultGson().fromJson(
            policy.decode(), object : TypeToken<PolicyModel>() {}.type
        )

        val timeStampInSeconds: Long = (policyModel.statement?.get(0)?.condition
            ?.dateLessThan?.aWSEpochTime) ?: 0

        val currentTimeInSeconds: Long = System.currentTimeMillis().div(1000)
        if (currentTimeInSeconds < timeStampInSeconds) {
            resultUrl = Uri.parse(baseAudioUrl).buildUpon()
                .appendQueryParameter("Policy", policy)
                .appendQueryParameter("Signature", signature)
                .appendQueryParameter("Key-Pair-Id", user)
                .build()

        }
        return resultUrl
    }

    /**
     * Queues the audio-file download for one book, held until the device is connected. The tag
     * "Download:" plus objectId is the same tag that the failure branch and
     * removeBookFromDownloads cancel by.
     */
    private fun downloadAudioFiles(
        scope: CoroutineScope,
        bookItem: BooksItem?,
        listId: Long
    ) {
        if (bookItem == null) return
        // The check runs within the calling coroutine, so a download cancelled before this point
        // queues no work.
        if (!scope.isActive) return

        val inputData2 = Data.Builder()
        val constraints2 = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Unlike the library worker, this worker receives the String objectId under
        // "selected_book_id".
        inputData2.putString("selected_book_id", bookItem.objectId!!)
        // A list id is sent only for playlist downloads; 0 means the book belongs to no list.
        if (listId != 0L) inputData2.putLong("list_id", listId)


        val myRequest = OneTimeWorkRequestBuilder<DownloadAudioFilesWorker>()
            .addTag("Download:" + bookItem.objectId)
            .setInputData(inputData2.build())
            .setConstraints(constraints2)
            .build()
        workManager.enqueue(myRequest)
    }

    fun checkBookIsInDownloads(bookObjId: String): Boolean {
        return UserAccountPrefsHelper.getInstance(context).isBookInDownloads(bookObjId)
    }

    /**
     * 1. Check if book is inside a downloaded playlist; if it is, the book is kept in downloads
     * 2. Otherwise remove the book from the userAccPrefs downloads
     * 3. Cancel any running audio files download of that book
     */
    fun removeBookFromDownloads(bookItem: BooksItem) {
        // A non-zero result means the book belongs to a downloaded playlist, and such a book is
        // kept.
        val listId =
            UserAccountPrefsHelper.getInstance(context).isBookIsInAnyDownloadedPlayList(bookItem.objectId!!)

        if (listId != 0L) {
            // The refusal is published only for books the response map already tracks; the call
            // then returns without touching prefs or work.
            if (downloadResponseMap.containsKey(bookItem.objectId)) {
                downloadResponseMap[bookItem.objectId!!] =
                    DownloadBookResult.Failure(context.resources.getString(R.string.unable_to_remove_from_downloads))
                downloadMutableLiveData.value = downloadResponseMap
            }
            return
        }
        AnalyticsUtils.logBookRemoveFromDownloadEvent(context, bookItem)
        // The boolean result of the prefs removal decides between Success and a Failure with an
        // empty message.
        if (UserAccountPrefsHelper.getInstance(context).removeBookFromDownloads(bookItem.objectId)) {
            downloadResponseMap[bookItem.objectId!!] =
                DownloadBookResult.Success(DownloadBookStatus(booksItem = bookItem))
            downloadMutableLiveData.value = downloadResponseMap
        } else {
            downloadResponseMap[bookItem.objectId!!] = DownloadBookResult.Failure("")
            downloadMutableLiveData.value = downloadResponseMap
        }
        // Audio work is cancelled only for books that went through the audio path of
        // downloadFullBookItem.
        if (downloadingAudioFilesMap.containsKey(bookItem.objectId))
            workManager.cancelAllWorkByTag("Download:" + bookItem.objectId)
    }

    /**
     * The state parameter is the current finished flag, and the stored and sent value is its
     * inverse. For example, state false stores and sends true, first making sure the book is in
     * the library; state true stores false.
     */
    fun updateMarkAsFinished(booksItem: BooksItem, state: Boolean) {

        if (UserAccountPrefsHelper.getInstance(context).emailFromAccount.isEmpty()) {
            return
        }
        if (!state) {
            AnalyticsUtils.logMarkAsFinishedEvent(context, booksItem)

            if (!UserAccountPrefsHelper.getInstance(context)
                    .checkCurrentBookIsInLibrary(booksItem.bookId)
            ) {
                addBookToLibraryBooks(booksItem)
            }
        }
        UserAccountPrefsHelper.getInstance(context)
            .updateMarkAsFinishedState(booksItem.objectId, !state)

        updateBookProgressToServer(booksItem, !state)
    }

    private fun updateBookProgressToServer(booksItem: BooksItem, state: Boolean) {
        // Unfinishing a book clears its stored progress first.
        if (!state) {
            UserAccountPrefsHelper.getInstance(context)
                .removeBookFromProgressBooks(booksItem.objectId)
        }
        // Read after any removal, and falls back to a new BookProgress for the book when nothing
        // is stored.
        val bookProgress =
            UserAccountPrefsHelper.getInstance(context).getProgressForLibBook(booksItem.objectId)
                ?: BookProgress(booksItem.objectId)

        // The server call runs on the background scope, so this method returns without waiting for
        // it.
        coroutineScope.launch {
            AppServerCallUtils.updateProgressToServer(
                context,
                state,
                booksItem.bookId,
                bookProgress
            )
        }
    }

    /**
     * Called when one of a playlist's books finishes. It acts only when listId is non-zero and the
     * list still has a Requesting entry. It removes the book from the pending set and saves the
     * list's title data, as completed once the set is empty.
     */
    fun updateIfAnyListDownload(playListId: Long, bookItem: BooksItem) {
        if (playListId != 0L && downloadListMap.containsKey(playListId)) {
            val playListDownload = downloadListMap[playListId]
            if (playListDownload is DownloadList.Requesting &&
                playListDownload.playListId == playListId
            ) {
                val bookList = playListDownload.bookObjIds
                bookList.remove(bookItem.objectId)
                val playListInfoItem = playListDownload.playListInfoItem
                // Example: list 5 has pending books {a, b}. When a finishes, the set becomes {b}
                // and the list is saved as incomplete. When b finishes, the set is empty, so the
                // list is completed and leaves the in-progress map.
                if (bookList.size == 0) {
                    playListDownload.playListInfoItem.isCompleted = true
                    if (!UserAccountPrefsHelper.getInstance(context)
                            .isListIsInDownloads(playListId)
                    ) {
                        val info = ListTitleInfo(playListId)
                        val listTitleInfo = info.convertBookItemToTitle(bookItem)
                        // If the list is not stored yet, its titles are replaced by a new list
                        // holding only this book before the list is saved.
                        playListInfoItem.listOfTitlesInfo = ArrayList<ListTitleInfo>()
                        playListInfoItem.listOfTitlesInfo = playListInfoItem.listOfTitlesInfo
                            .plus(listTitleInfo)

                        playListInfoItem.isCompleted = true
                        UserAccountPrefsHelper.getInstance(context)
                            .addPlayListToDownloads(playListId, playListInfoItem)
                    } else {
                        val listTitleInfo =
                            ListTitleInfo(playListId).convertBookItemToTitle(bookItem)
                        UserAccountPrefsHelper.getInstance(context).addTitleToDownloadedList(
                            playListId, listTitleInfo, playListDownload.playListInfoItem, true
                        )
                    }
                    downloadListMap.remove(playListId)
                    // Uses postValue, because this method is also reached from the download
                    // coroutine's main-thread block and may be called from any thread.
                    downloadListMutableLiveData.postValue(downloadListMap)
                } else {
                    if (!UserAccountPrefsHelper.getInstance(context)
                            .isListIsInDownloads(playListId)
                    ) {
                        val info = ListTitleInfo(playListId)
                        val listTitleInfo = info.convertBookItemToTitle(bookItem)
                        playListInfoItem.listOfTitlesInfo = ArrayList<ListTitleInfo>()
                        playListInfoItem.listOfTitlesInfo = playListInfoItem.listOfTitlesInfo
                            .plus(listTitleInfo)

                        // The list is stored even while books are still pending, but marked
                        // incomplete until the last one finishes.
                        playListInfoItem.isCompleted = false
                        UserAccountPrefsHelper.getInstance(context)
                            .addPlayListToDownloads(playListId, playListInfoItem)
                    } else {
                        val info = ListTitleInfo(playListId)
                        val listTitleInfo = info.convertBookItemToTitle(bookItem)
                        UserAccountPrefsHelper.getInstance(context)
                            .addTitleToDownloadedList(playListId, listTitleInfo)
                    }
                }
            }
        }
    }

}
