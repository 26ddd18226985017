/*
 * Adds a book to or removes it from the user's library on the server in the background, taking the
 * book id and the direction from the worker's input data. When that call succeeds with a body, the
 * worker tells the library screen to refresh, marks an added book as recently read, and asks
 * BookMoreOptionsHelper which book ids still need syncing. If any remain, it sends them in one
 * sync call and stores the account that comes back. Every path updates the stored request status
 * for the book, and the worker fails only when the first add or remove call gives no successful
 * response with a body.
 */
package co.oblatia.android.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.UserAccount
import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.repository.BaseRepository
import co.oblatia.android.utils.NetworkConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response
import timber.log.Timber
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet

class LibraryBookWorker(var context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    val repository: BaseRepository by lazy {
        BaseRepository()
    }

    override suspend fun doWork(): Result {

        // A missing id defaults to 0 and a missing flag to false, so input without the flag is
        // treated as a removal.
        val bookId = inputData.getLong("selected_book_id", 0)
        val isAddingToLibrary = inputData.getBoolean("extra_boolean", false)

        // A null or unsuccessful response goes to the failure branch at the end of doWork.
        val response: Response<UserAccount>? = if (!isAddingToLibrary) {
            repository.apiCallForResponse {
                IRServiceProvider.bookService
                    .removeBook(bookId)
            }
        } else {
            repository.apiCallForResponse {
                IRServiceProvider.bookService
                    .addBook(bookId)
            }
        }

        val helper = UserAccountPrefsHelper.getInstance(context)

        return if (response != null && response.isSuccessful && response.body() != null) {
            // The change has reached the server: the Library tab fetches the library again.
            withContext(Dispatchers.Main) { SessionManagerHelper.getInstance().updateLibraryLists.value = true }
            // The result of this recently-read call is not checked, so its failure does not change
            // the worker's outcome.
            if (isAddingToLibrary){
                repository.apiCallForResponse {
                    IRServiceProvider.bookService
                        .updateRecentlyReadBook(bookId)}
            } // push the added book as recently read book in backend

            // if some sync issues occur, update lib list again
            val optionsHelper = BookMoreOptionsHelper.getInstance(context)
            // The lists passed here come from the add or remove response and are null when the
            // body lacks those fields.
            val syncModel =
                optionsHelper.reRequestTheFailedLibBooks(
                    response.body()?.library?.toMutableList(),
                    response.body()?.libraryUpdatedBooks
                )
            if (syncModel.activeBookIds.isEmpty() && syncModel.inActiveBookIds.isEmpty()) {
                Timber.e("Nothing to update...failed requests are 0")
            } else {

                // The sync request body is a list of two single-entry maps: the active ids first,
                // then the inactive ids.
                val list = ArrayList<HashMap<String, LinkedHashSet<Long>>>()
                val listHashMap = HashMap<String, LinkedHashSet<Long>>()

                listHashMap[NetworkConstants.KEY_ACTIVE_BOOK_IDS] = syncModel.activeBookIds
                list.add(listHashMap)
                val inActiveHashMap = HashMap<String, LinkedHashSet<Long>>()
                inActiveHashMap[NetworkConstants.KEY_IN_ACTIVE_BOOK_IDS] =
                    syncModel.inActiveBookIds
                list.add(inActiveHashMap)

                val responseSync = repository.apiCallForResponse {
                    IRServiceProvider
                        .bookService.syncUserLibraryBooks(list)
                }

                // check still request is failed or not
                if (responseSync != null && responseSync.isSuccessful) {
                    if (responseSync.body() != null) {
                        helper.updateUserAccountInPrefs(responseSync.body()!!)

                        // The account is stored before the check runs, so the status is true only
                        // when checkCurrentBookIsInLibrary agrees with the requested action. For
                        // example, adding a book that it then reports as in the library gives
                        // true.
                        helper.updateLibraryRequestStatusPrefs(
                            bookId,
                            helper.checkCurrentBookIsInLibrary(bookId) == isAddingToLibrary,
                            isAddingToLibrary
                        )   // reset status
                        return Result.success()
                    }
                }
                // req is failed but request done
                Timber.e("worker success....$bookId")
                // A failed or bodiless sync still marks the request done and returns success, so
                // WorkManager does not run this work again.
                helper.updateLibraryRequestStatusPrefs(
                    bookId,
                    true,
                    isAddingToLibrary
                )   // set status as done
                return Result.success()
            }
            Timber.e("worker success....$bookId")
            helper.updateLibraryRequestStatusPrefs(bookId, true, isAddingToLibrary)   // set status as done

            Result.success()
        } else {
            Timber.e("worker failed the request....$bookId")
            // Storing false with failure() leaves the request marked as not done, and WorkManager
            // does not retry a failed result.
            helper.updateLibraryRequestStatusPrefs(bookId, false, isAddingToLibrary)
            Result.failure()
        }
    }
}
