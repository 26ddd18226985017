/*
 * Runs as a WorkManager background job that fetches the user's profile and copies it into
 * preferences, along with the release and social notification toggles. It then posts true to
 * SessionManagerHelper's inCompleteFiled. The job succeeds only when the response is successful
 * and its body is a UserProfileMain with a non-null userprofile; every other outcome returns
 * failure.
 */
package co.oblatia.android.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.UserProfileMain
import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.repository.SessionAccountRepository
import co.oblatia.android.utils.AppConstants

class ProfileSyncWorker (
    var context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val repository by lazy {
        SessionAccountRepository()
    }

    override suspend fun doWork(): Result {
        val response =
            repository.apiCallForResponse { IRServiceProvider.userAccountService.getUserProfile() }
        if (response != null && response.isSuccessful && response.body() != null) {
            UserAccountPrefsHelper.getInstance(context).also {
                // The safe cast gives null for a body of any other type, which leads to failure.
                val embeddedUserModel = (response.body() as? UserProfileMain)?.userprofile
                if (embeddedUserModel != null) {
                    it.updateProfileDataInPrefs(embeddedUserModel)
                    // A missing notification_setting, or a missing field inside it, is stored as
                    // false.
                    it.updateNotifications(
                        AppConstants.RELEASE_NOTIFICATIONS, embeddedUserModel.notification_setting?.new_book
                            ?: false
                    )
                    it.updateNotifications(
                        AppConstants.SOCIAL_NOTIFICATIONS, embeddedUserModel.notification_setting?.social
                            ?: false
                    )
                    // postValue is used because doWork runs off the main thread.
                    SessionManagerHelper.getInstance().inCompleteFiled.postValue(true)
                    return Result.success()
                } else {
                    return Result.failure()
                }
            }
        }
        // Reached when there is no response, the status is unsuccessful or the body is null.
        return Result.failure()
    }
}
