/*
 * Runs as a WorkManager background job that downloads one page of the user's play lists, saves
 * them to preferences, and then reconciles each list's progress between the device and the server.
 * The list fetch must succeed, otherwise the job fails and progress is never requested. For each
 * stored list, server progress is applied locally when the server has an entry, and the local
 * finished flag and progress are pushed to the server when it does not. A failed progress request
 * still ends in success, because the lists were already saved.
 */
package co.oblatia.android.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.LibraryListProgressModel
import co.oblatia.android.model.ListProgressModel
import co.oblatia.android.model.ListResponseModel
import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.repository.BaseRepository
import co.oblatia.android.utils.AppServerCallUtils

class PlayListsSyncWorker(
    var context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    val repository by lazy {
        BaseRepository()
    }

    override suspend fun doWork(): Result {
        // The page start comes from the worker's input data and falls back to 0; each request asks
        // for a page of 100 lists.
        val offset: Int = inputData.getInt("offset", 0)

        val listResponse =
            repository.apiCallForResponse { IRServiceProvider.playListService.getListForUser(100, offset) }
        // The cast is nullable, so a null response gives a null model and takes the failure branch
        // below.
        val listResponseModel = listResponse?.body() as ListResponseModel?
        if (listResponse != null && listResponse.isSuccessful && listResponseModel != null && listResponseModel.playListInfo != null) {
            UserAccountPrefsHelper.getInstance(context).updateUserPlayLists(listResponseModel.playListInfo)
        } else {
            // An unsuccessful status, an empty body or missing playListInfo all end here, before
            // any progress sync.
            return Result.failure()
        }

        val responseProgresses =
            repository.apiCallForResponse { IRServiceProvider.userAccountService.getUserListsProgress() }
        val libraryListProgressModel = responseProgresses?.body() as LibraryListProgressModel?
        if (responseProgresses != null && responseProgresses.isSuccessful && libraryListProgressModel != null) {
            val progressModels = libraryListProgressModel.progressModels
            if (progressModels == null || progressModels.isEmpty()) {
                return Result.success()
            }
            // Maps server progress by listId; if the same listId appears twice, the later entry
            // replaces the earlier one.
            val listProgressModels = HashMap<Long, ListProgressModel>()
            // This read comes after updateUserPlayLists above, so it sees the page that was just
            // saved.
            val localPlayListsList = UserAccountPrefsHelper.getInstance(context).getUserPlayLists()

            for (listProgressModel in progressModels) {
                listProgressModels[listProgressModel.listId] = listProgressModel
            }

            if (localPlayListsList != null && localPlayListsList.isNotEmpty()) {
                for (model in localPlayListsList) {
                    // Server progress exists for this list, so the server's value is applied
                    // locally.
                    if (listProgressModels.containsKey(model.listId) && listProgressModels[model.listId] != null) {
                        AppServerCallUtils.checkAndUpdateLocalListsProgress(
                            context = context,
                            progressModel = listProgressModels[model.listId]
                        )
                        continue
                    } else {
                        // The server has nothing for this list, so the locally stored finished
                        // flag and progress are sent up instead.
                        val isFinished = UserAccountPrefsHelper.getInstance(context)
                            .isListMarkedAsFinished(model.listId)
                        val progress = UserAccountPrefsHelper.getInstance(context)
                            .getProgressForPlayList(model.listId)
                        AppServerCallUtils.updateListProgressToServer(context, isFinished, model.listId, progress)
                    }
                }
            } else {
                // No local lists: apply the server progress of every list locally
                for (listProgressModel in progressModels) {
                    AppServerCallUtils.checkAndUpdateLocalListsProgress(
                        context = context,
                        progressModel = listProgressModels[listProgressModel.listId]
                    )
                }
            }
            return Result.success()
        } else {
            // The progress call failed or returned no body, but the play lists were already saved.
            return Result.success()
        }
    }
}
