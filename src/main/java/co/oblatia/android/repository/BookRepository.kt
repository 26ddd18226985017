/*
 * Fetches book contents and user notifications, each wrapped by apiCall into an IRNetworkResult.
 * The two book methods serve a downloaded copy when the device is offline, and otherwise ask the
 * book service.
 */
package co.oblatia.android.repository

import android.content.Context
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

class BookRepository: BaseRepository() {

    suspend fun getBookData(context: Context, bookObjId: String): IRNetworkResult {
        return apiCall {
            // An unset network value counts as offline. Offline with a download, the stored book
            // is returned as a synthetic 200 response; online, the network is used even for
            // downloaded books; offline without a download, the request is still attempted.
            if (!(SessionManagerHelper.getInstance().networkLiveData.value?:false) && UserAccountPrefsHelper.getInstance(context).isBookInDownloads(bookObjId)) {
                Response.success(200, UserAccountPrefsHelper.getInstance(context).getDownloadedBook(bookObjId))
            } else {
                IRServiceProvider.bookService.getBookContents(bookObjId)
            }
        }
    }

    suspend fun getGoogleBookData(context: Context, bookObjId: String): IRNetworkResult {
        return apiCall {
            if (!(SessionManagerHelper.getInstance().networkLiveData.value?:false) && UserAccountPrefsHelper.getInstance(context).isBookInDownloads(bookObjId)) {
                Response.success(200, UserAccountPrefsHelper.getInstance(context).getDownloadedBook(bookObjId))
            } else {
                // Same offline rule as getBookData, against the Google book endpoint.
                IRServiceProvider.bookService.getGoogleBookContents(bookObjId)
            }
        }
    }

    suspend fun getNotifications(offset:Int, limit:Int): IRNetworkResult {
        return apiCall {
            IRServiceProvider.userAccountService.getUserNotifications(offset, limit)
        }
    }
}
