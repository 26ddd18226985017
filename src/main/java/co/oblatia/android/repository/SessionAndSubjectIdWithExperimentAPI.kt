/*
 * Only calls userAccountService.getExperiments with no arguments and returns its result.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider

suspend fun getSessionAndSubjectIdWithExperimentAPI() = IRServiceProvider.userAccountService.getExperiments()
