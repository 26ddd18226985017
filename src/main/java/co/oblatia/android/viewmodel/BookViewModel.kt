/*
 * Exposes book detail fetches, playlist edits and local library sync to the UI through LiveData
 * fields that screens observe. Each operation runs its repository or service call on the IO
 * dispatcher, then switches to Main to publish the result, because LiveData.value may only be set
 * on the main thread. Playlist changes also keep the audio player's in-memory queue map and the
 * stored downloaded-list prefs in step with the server, and only after a successful response.
 * Library sync empties the local table before inserting the new list, then signals completion
 * through the session helper.
 */
package co.oblatia.android.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.repository.BaseRepository
import co.oblatia.android.repository.BookRepository
import co.oblatia.android.repository.BooksItemsDataRepository
import co.oblatia.android.repository.PlayListRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public class BookViewModel(application: Application) :
    AndroidViewModel(application) {

    var selectedBookResponse = MutableLiveData<IRNetworkResult>()
    var selectedGoogleBookResponse = MutableLiveData<IRNetworkResult>()
    var bookAddRemoveToLib = MutableLiveData<Boolean>()
    private val repository by lazy { BookRepository() }
    private val booksItemsDataRepository by lazy { BooksItemsDataRepository(application) }

    var addTitleToListResponse = MutableLiveData<IRNetworkResult>()
    var removeTitleResponse = MutableLiveData<Boolean>()

    fun getBookContentsData(bookObjId: String) {
        // Requesting is set synchronously so observers show a loading state before the IO work
        // starts, which means this method must be called from the main thread.
        selectedBookResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val getResponse = repository.getBookData(getApplication(), bookObjId)
            withContext(Dispatchers.Main) {
                selectedBookResponse.value = getResponse
            }
        }
    }

    fun getGoogleBookContentsData(bookObjId: Long) {
        selectedGoogleBookResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val getResponse = repository.getGoogleBookData(getApplication(), bookObjId.toString().trim())
            withContext(Dispatchers.Main) {
                selectedGoogleBookResponse.value = getResponse
            }
        }
    }

    fun addBookToPlayList(
        bookId: Long,
        selectedBookObjId: String,
        listId: Long,
        booksItem: BooksItem
    ) {
        // A new PlayListRepository is built on every call; the local lazy only delays construction
        // until the coroutine first uses it.
        val playListRepository by lazy { PlayListRepository() }
        viewModelScope.launch(Dispatchers.IO) {
            val getResponse = playListRepository.addBookToPlayList(bookId, listId)
            val containsKey =
                AudioPlayerHelper.getInstance(getApplication()).currentPlayListInfo?.audioBooksQueueMap?.containsKey(
                    selectedBookObjId
                ) ?: false
            // The book gets a null placeholder in the player queue only when the add succeeded,
            // the key is not already queued, and the edited list is the one the player has loaded;
            // for example, adding to list 5 while list 7 is loaded leaves the queue untouched.
            if (getResponse is IRNetworkResult.Success && getResponse.response.isSuccessful && !containsKey && AudioPlayerHelper.getInstance(getApplication()).currentPlayListInfo != null && listId == AudioPlayerHelper.getInstance(
                    getApplication()
                ).currentPlayListInfo!!.currentListId
            ) {
                AudioPlayerHelper.getInstance(getApplication()).currentPlayListInfo?.audioBooksQueueMap?.put(
                    selectedBookObjId,
                    null
                )
            }
            withContext(Dispatchers.Main) {
                // When the target list is marked as downloaded, the newly added book is sent for
                // download as well, so the offline copy of that list includes it.
                if (getResponse is IRNetworkResult.Success && getResponse.response.isSuccessful &&
                    UserAccountPrefsHelper.getInstance(getApplication())
                        .isListIsInDownloads(listId)
                ) {
                    BookMoreOptionsHelper.getInstance(getApplication()).downloadBook(booksItem)
                }
                // The result is published whatever the outcome, so observers also receive failure
                // results.
                addTitleToListResponse.value = getResponse
            }
        }

    }

    fun removeBookFromPlayList(bookId: Long, bookObjId: String, listId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val getResponse = BaseRepository().apiCallForResponse {
                IRServiceProvider.playListService
                    .removeBookFromPlayList(listId, bookId)
            }
            withContext(Dispatchers.Main) {
                // Observers receive null when the call returned no response at all, and false when
                // the server answered with an unsuccessful status.
                removeTitleResponse.value = getResponse?.isSuccessful
                if (getResponse != null && getResponse.isSuccessful) {
                    val containsKey = AudioPlayerHelper.getInstance(getApplication())
                        .currentPlayListInfo?.audioBooksQueueMap?.containsKey(bookObjId) ?: false
                    // This mirrors the add path: the book leaves the player queue only if it is
                    // queued and the player's loaded list is the one being edited.
                    if (containsKey && AudioPlayerHelper.getInstance(getApplication())
                            .currentPlayListInfo != null && listId == AudioPlayerHelper.getInstance(
                            getApplication()
                        ).currentPlayListInfo!!.currentListId
                    ) {
                        AudioPlayerHelper.getInstance(getApplication()).currentPlayListInfo?.audioBooksQueueMap?.remove(
                            bookObjId
                        )
                    }
                    // The stored download record for the list drops this title, keeping it
                    // consistent with the server-side list.
                    if (UserAccountPrefsHelper.getInstance(getApplication())
                            .isListIsInDownloads(listId)
                    ) {
                        UserAccountPrefsHelper.getInstance(getApplication())
                            .removeTitleFromDownloadedList(
                                listId,
                                bookId
                            )
                    }

                }
            }

        }
    }

    fun updateLibraryDataInDB(library: List<BooksItem>) {
        // This work runs on a standalone CoroutineScope rather than viewModelScope, so clearing
        // the view model does not cancel it. The nested launch starts only after deleteTableData
        // returns, so the insert always goes into an emptied table.
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            booksItemsDataRepository.deleteTableData()
            withContext(Dispatchers.Main) {
                CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
                    booksItemsDataRepository.insertCardsInLocal(library)
                    withContext(Dispatchers.Main) {
                        // The completion flag is set on Main only after the insert has returned.
                        SessionManagerHelper.getInstance().dataBaseLibraryInsertion.value = true
                    }
                }
            }

        }
    }

    fun deleteLibraryDataInDB() {
        // Unlike the sync above, this delete uses viewModelScope and is cancelled if the view
        // model is cleared first.
        viewModelScope.launch(Dispatchers.IO) {
            booksItemsDataRepository.deleteTableData()
        }
    }

}
