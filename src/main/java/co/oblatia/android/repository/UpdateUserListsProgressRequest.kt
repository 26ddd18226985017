/*
 * Sends a list progress update through the shared user account service and returns the Retrofit
 * Response as is, so the caller checks status and body.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.LibraryListProgressModel
import co.oblatia.android.model.ListProgressRequestModel
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

suspend fun updateUserListsProgressRequest(requestModel: ListProgressRequestModel): Response<LibraryListProgressModel> =
    IRServiceProvider.userAccountService.updateUserListsProgress(requestModel)
