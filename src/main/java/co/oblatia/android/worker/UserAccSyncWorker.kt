/*
 * Fetches the user's account from the server, stores chosen account fields and the library
 * locally, then resends library book changes that failed before and records the outcome. doWork
 * runs these steps in order. It stops with Result.failure() at the first step that yields nothing:
 * no usable account response, an empty email, no failed active or inactive book ids, or an
 * unsuccessful sync call. The local books table is cleared and refilled from each non-null library
 * the server returns, so it can be written once after the fetch and again after the sync.
 */
package co.oblatia.android.worker

import android.app.Application
import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.UserAccount
import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.repository.BaseRepository
import co.oblatia.android.repository.BooksItemsDataRepository
import co.oblatia.android.repository.SessionAccountRepository
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.viewmodel.BookViewModel

import timber.log.Timber

class UserAccSyncWorker(var context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    private val repository by lazy { BaseRepository() }
    /**
     * The cast requires the worker's context to be an Application; any other Context throws
     * ClassCastException when this repository is first used.
     */
    private val booksItemsDataRepository by lazy { BooksItemsDataRepository(context as Application) }

    private val sessionAccountRepository by lazy { SessionAccountRepository() }
    private var bookViewModel: BookViewModel? = null

    override suspend fun doWork(): Result {
        val userAccountResponse = repository.apiCallForResponse {
            IRServiceProvider.bookService.getUserInfo()
        }
        // A null response, an unsuccessful status or an empty body all end the work before any
        // local state changes.
        if (userAccountResponse == null || !userAccountResponse.isSuccessful || userAccountResponse.body() == null) {
            Timber.d("Nothing to update...user is not loggedin!")
            return Result.failure()
        }

        userAccountResponse.body()?.let { userAccount ->
            sessionAccountRepository.updateUIDForUser(userAccount.subject)
        }

        // Details are saved before the email check, so account fields and the library are stored
        // even when that check then fails.
        saveRequiredUserDetails(userAccountResponse.body())
        if (userAccountResponse.body()?.email.isNullOrEmpty()) {
            Timber.d("Nothing to update...user is not loggedin!")
            return Result.failure()
        }
        val userPrefsHelper = UserAccountPrefsHelper.getInstance(context)
        //check failed books
        val postModel = BookMoreOptionsHelper.getInstance(context).reRequestTheFailedLibBooks(
            userAccountResponse.body()?.library?.toMutableList(),
            userAccountResponse.body()?.libraryUpdatedBooks
        )
        // When both id sets are empty, no sync request is sent and the worker reports failure
        // rather than success.
        if (postModel.activeBookIds.isEmpty() && postModel.inActiveBookIds.isEmpty()) {
            Timber.d("Nothing to update...failed requests are 0")
            return Result.failure()
        }

        // The body is a list of two single-entry maps, active first, e.g. [{activeKey: {3, 7}},
        // {inactiveKey: {}}]. An empty set is still sent when the other set has ids.
        val requestMap = ArrayList<HashMap<String, LinkedHashSet<Long>>>()
        val activeBookMap = hashMapOf<String, LinkedHashSet<Long>>()
        val inActiveMap = hashMapOf<String, LinkedHashSet<Long>>()

        activeBookMap.put(NetworkConstants.KEY_ACTIVE_BOOK_IDS, postModel.activeBookIds)
        requestMap.add(activeBookMap)
        inActiveMap.put(NetworkConstants.KEY_IN_ACTIVE_BOOK_IDS, postModel.inActiveBookIds)
        requestMap.add(inActiveMap)

        val updatedResponse =
            repository.apiCallForResponse { IRServiceProvider.bookService.syncUserLibraryBooks(requestMap) }
        if (updatedResponse == null || !updatedResponse.isSuccessful || updatedResponse.body() == null) {
            Timber.d("Nothing to update...user is not loggedin!")
            return Result.failure()
        } else {
            // The whole sync response replaces the account that saveRequiredUserDetails wrote
            // earlier in this run.
            userPrefsHelper.updateUserAccountInPrefs(updatedResponse.body())

            val userResponse = updatedResponse.body()

            // Deleting before inserting leaves the table holding exactly the returned library; a
            // null library leaves the data from the first save in place.
            if (userResponse?.library != null) {
                booksItemsDataRepository.run {
                    deleteTableData()
                    insertCardsInLocal(userResponse.library!!)
                }
            }

            // Only books in the returned library that have a failed-request entry are marked true,
            // along with their current in-library state; failed entries for other books are left
            // unchanged.
            userResponse?.library?.forEach {
                if(userPrefsHelper.failedRequestsMapFromPrefs.containsKey(it.bookId)) {
                    userPrefsHelper.updateLibraryRequestStatusPrefs(it.bookId, true, userPrefsHelper.checkCurrentBookIsInLibrary(it.bookId))
                }

            }
            return Result.success()
        }
    }

    /**
     * Merges into the stored account, or a new one if none is stored. A null account returns
     * without writing anything.
     */
    fun saveRequiredUserDetails(account: UserAccount?) {
        account ?: return
        val userAccount = UserAccountPrefsHelper.getInstance(context).userAccount ?: UserAccount()
        userAccount.apply {
            expirationAndroid = account.expirationAndroid
            expiration = account.expirationAndroid
            // Null strings are stored as empty strings, while the remaining fields are copied as
            // they are, nulls included.
            signature = account.signature ?: ""
            encodedReceipt = account.encodedReceipt ?: ""
            user = account.user ?: ""
            expirationAndroidIstrial = account.expirationAndroidIstrial
            cancelReason = account.cancelReason
            paymentState = account.paymentState ?: ""
            autoRenewalStatus = account.autoRenewalStatus
            policy = account.policy ?: ""
        }
        // firebaseId is copied from the server account's subject onto the stored account, which is
        // then written to prefs.
        userAccount.firebaseId = account.subject
        UserAccountPrefsHelper.getInstance(context).updateUserAccountInPrefs(userAccount)
        AnalyticsUtils.setUserProperties(context)

        // The table is replaced only when the library is non-null; an empty list still clears it.
        account.library?.let {
            booksItemsDataRepository.run {
                deleteTableData()
                insertCardsInLocal(it)
            }
        }
    }

}
