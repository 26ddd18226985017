/*
 * Sends the liked and unliked card ids passed in as work input to the server, then replaces the
 * locally stored cards with the list the server returns. The ids arrive as two long arrays and
 * DataMarshal turns them into the request body. The repository's API wrapper sends it, and only a
 * usable reply leads to the local rewrite.
 */
package co.oblatia.android.worker

import android.app.Application
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.oblatia.android.repository.CardsRepository
import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.utils.DataMarshal
import timber.log.Timber

class CardSavedWorker(var context: Context,params: WorkerParameters):CoroutineWorker(context,params) {

    val cardRepository by lazy {
        CardsRepository(applicationContext as Application)
    }

    override suspend fun doWork(): Result {

        val likeCardIds = inputData.getLongArray("Liked_Card_Worker")
        val unlikeCardIds = inputData.getLongArray("Unliked_Card_Worker")

        // Both arrays must be present in the input data, because the non-null assertions throw
        // here when a key is missing.
        val lIds = likeCardIds!!.toMutableList()
        val uIds = unlikeCardIds!!.toMutableList()

        val likeData = DataMarshal.convertDataAsLikeAPINeeded(lIds, uIds)

        val response = cardRepository.apiCallForResponse {
            IRServiceProvider.cardService.saveLikedCardAndUnlikedCard(likeData)
        }

        val apiResponse = response?.body()

        // A null response, a non-success status or an empty body each end the work as failed,
        // which WorkManager does not retry.
        if (response != null && response.isSuccessful && apiResponse!=null) {
            cardRepository.deleteTableData()
            cardRepository.insertCardsInLocal(apiResponse.bookCards)

            return Result.success()
        } else {// Log Error
            Timber.e("----Cards Saving Data Failed---")
            return Result.failure()
        }
    }



}
