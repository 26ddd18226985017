/*
 * Fills the shared subjectId reference with the session subject, rereading it once after a
 * 2.5-second wait when it is null or empty. If it is still empty, the code asks the server for a
 * session and experiments, saves the returned subject, checks experiment variants and rereads the
 * subject.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.ExperimentsResponse
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.ExperimentUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun CardsViewModel.fetchRecommendedSubject(subjectId: Ref.ObjectRef<String>) {
    subjectId.element = SessionManagerHelper.getInstance().subject
    if (subjectId.element.isNullOrEmpty()) {
        // Wait briefly for the subject to be stored before requesting it from the server
        delay(2500)
        subjectId.element = SessionManagerHelper.getInstance().subject
    }
    if (subjectId.element.isNullOrEmpty()) {
        val resultData = repositorySession.getSessionAndSubjectIdWithExperimentAPI()
        // Any other result leaves subjectId null or empty for the caller.
        if (resultData is IRNetworkResult.Success) {
            val experimentsResponse = resultData.response.body() as? ExperimentsResponse
            // A missing body or subject is saved as an empty string.
            SessionManagerHelper.getInstance()
                .subject = experimentsResponse?.subject ?: ""
            ExperimentUtils.checkVariantForEachExperiment(
                getApplication(), experimentsResponse?.experiments
            )
            subjectId.element = SessionManagerHelper.getInstance().subject
        }
    }
}
