/*
 * Updates the variant of one named experiment through the user account service and returns the
 * parsed experiments response.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.ExperimentRequestModel
import co.oblatia.android.model.ExperimentsResponse
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

/**
 * Both arguments reach the service unchanged and in the same order, with no check on the name.
 */
suspend fun updateExperimentVariant(
    experimentName: String,
    requestModel: ExperimentRequestModel
): Response<ExperimentsResponse> {
    return IRServiceProvider.userAccountService.updateExperimentVariant(experimentName, requestModel)
}
