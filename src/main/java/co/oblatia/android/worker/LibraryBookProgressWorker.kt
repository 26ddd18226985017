/*
 * Synchronises reading progress between the server and the locally stored library in the
 * background. It fetches the user's book progress and indexes it by book id. For each local
 * library book, it then either merges the server entry into local state or, when the server has
 * none, uploads the local progress and finished flag. When the local library is empty, every
 * server entry is applied without a local book. A JSON account-preference map is passed to every
 * merge, and after a new login a shared observable flag is raised.
 */
package co.oblatia.android.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.LibraryBookProgressModel
import co.oblatia.android.model.ProgressModel
import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.repository.BookRepository
import co.oblatia.android.utils.AppServerCallUtils
import co.oblatia.android.utils.JsonUtils
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class LibraryBookProgressWorker(var context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    /**
     * Created lazily, so the repository is only built the first time doWork runs.
     */
    private val repository by lazy { BookRepository() }


    override suspend fun doWork(): Result {

        val response = repository.apiCallForResponse {
            IRServiceProvider.userAccountService.getUserBooksProgress()
        }
        // A null response, a non-2xx status or a missing body ends the job with failure, so no
        // local state is touched.
        if (response == null || !response!!.isSuccessful || response.body() == null) {
            return Result.failure()
        }
        val progressModel: LibraryBookProgressModel? = response.body()
        if (progressModel != null && !progressModel.progressModels.isNullOrEmpty()) {
            val progressModels: List<ProgressModel> = progressModel.progressModels!!
            // Keyed by bookId; if the server sends the same id twice, the later entry overwrites
            // the earlier one.
            val pModelHashMap = HashMap<Long, ProgressModel>()
            val userAccount = UserAccountPrefsHelper.getInstance(context).userAccount
            val libraryBooks = userAccount?.library
            for (model in progressModel.progressModels!!) {
                pModelHashMap[model.bookId] = model
            }
            // A TypeToken is needed because the generic map type is erased at runtime. If Gson
            // yields null for a null or empty preference string, the elvis falls back to an empty
            // map.
            val type: Type = object : TypeToken<HashMap<String?, Boolean?>?>() {}.type
            val map: HashMap<String, Boolean> =
                JsonUtils.getDefaultGson().fromJson<HashMap<String, Boolean>>(
                    UserAccountPrefsHelper.getInstance(
                        context
                    ).getAccountPreference(),
                    type
                )
                    ?: HashMap<String, Boolean>()
            // Which loop runs depends only on whether local library books exist.
            if (!libraryBooks.isNullOrEmpty()) {
                for (book in libraryBooks) {
                    val serverBook = pModelHashMap[book.bookId]
                    if (serverBook != null) {
                        val serverModel = pModelHashMap[book.bookId]

                        AppServerCallUtils.checkAndUpdateLocalBookProgress(
                            context,
                            serverModel,
                            book,
                            false,
                            map
                        )
                    } else {
                        // Book has no server progress yet: push the local progress
                        val isBookMarkedAsFinished =
                            UserAccountPrefsHelper.getInstance(context)
                                .isBookMarkedAsFinished(book.objectId)
                        val oldProgress =
                            UserAccountPrefsHelper.getInstance(context)
                                .getProgressForLibBook(book.objectId)

                        AppServerCallUtils.updateProgressToServer(
                            context,
                            isBookMarkedAsFinished!!,
                            book.bookId!!,
                            oldProgress
                        )
                    }
                }
            } else {
                // Each entry is looked up again by id, so duplicate ids all resolve to the
                // last-stored model.
                for (serverModel in progressModels) {
                    val serverBook = pModelHashMap[serverModel.bookId]

                    AppServerCallUtils.checkAndUpdateLocalBookProgress(
                        context,
                        serverBook,
                        null,
                        true,
                        map
                    )
                }
            }
        }
        // This flag is raised even when the server returned no progress entries, because the check
        // sits outside the progress branch.
        if (UserAccountPrefsHelper.getInstance(context).isNewLogin) {
            SessionManagerHelper.getInstance().isProgressUpdatedAfterLoginFromLoginMutable.value =
                true
        }
        return Result.success()
    }
}
