/*
 * Delegates to the repository's session-and-experiment request and returns its result unchanged.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal suspend fun AccountFragViewModel.requestExperiments(): IRNetworkResult =
    repository.getSessionAndSubjectIdWithExperimentAPI()
