/*
 * Passes the nested string-keyed map to cardService.sendCreateCardData untouched and returns the
 * CardCreation Response for the caller to check.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.CardCreation
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun sendCreateCardData(cardData: HashMap<String, HashMap<String, Any>>): Response<CardCreation> =
    IRServiceProvider.cardService.sendCreateCardData(cardData)
