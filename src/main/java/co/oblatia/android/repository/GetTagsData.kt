/*
 * Suspends while cardService.getTagsData runs and hands back the raw Response, so callers must
 * check success and body themselves.
 */
package co.oblatia.android.repository

import co.oblatia.android.CardCreation.Model.CardCreationSample
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun getTagsData(): Response<CardCreationSample> =
    IRServiceProvider.cardService.getTagsData()
