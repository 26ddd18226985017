/*
 * Sends a book progress request model to the user account service and returns the response parsed
 * as LibraryBookProgressModel, with no status check or retry here.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.BookProgressRequestModel
import co.oblatia.android.model.LibraryBookProgressModel
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

suspend fun updateUserBooksProgress(requestModel: BookProgressRequestModel): Response<LibraryBookProgressModel> {
    return IRServiceProvider.userAccountService.updateUserBooksProgress(requestModel)
}
