/*
 * Wraps cardService.getTimeStampValue unchanged, so callers get the raw Response and must check
 * its status themselves.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.TrainedTimeStamp
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun getTrainedTimeStamp(): Response<TrainedTimeStamp> =
    IRServiceProvider.cardService.getTimeStampValue()
