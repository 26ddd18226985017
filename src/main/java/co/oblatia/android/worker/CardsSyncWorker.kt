/*
 * Refreshes the local card table from the server's copy of the user's cards. A plain
 * BaseRepository makes the network call and CardsRepository handles storage, and both are built
 * lazily on first use inside doWork.
 */
package co.oblatia.android.worker

import android.app.Application
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.repository.BaseRepository
import co.oblatia.android.repository.CardsRepository
import timber.log.Timber

class CardsSyncWorker(var context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {


    val repository by lazy {
        BaseRepository()
    }

    val cardRepository by lazy {
        CardsRepository(applicationContext as Application)
    }

    override suspend fun doWork(): Result {

        val response =
                repository.apiCallForResponse {
                    IRServiceProvider.bookService.getUserCardsInfo()
                }

        val apiResponse = response?.body()

        if (response != null && response.isSuccessful && apiResponse!=null) {

            // Clearing the table before inserting leaves it holding exactly the server's cards,
            // with none kept from earlier syncs.
            cardRepository.deleteTableData()
            cardRepository.insertCardsInLocal(apiResponse.bookCards)

            return Result.success()

        } else {// Log Error
            // Every failed or empty reply is logged with this same message and ends the work as
            // failed.
            Timber.e("Nothing to update...user is not loggedin!")
            return Result.failure()
        }

    }


}
