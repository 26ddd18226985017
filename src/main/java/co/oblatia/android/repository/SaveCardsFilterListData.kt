/*
 * Sends the given UserSelectedFilterToPost to cardService.saveCardFilterListContent and returns
 * the CardsFilters Response untouched, leaving success and error handling to the caller.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.CardsFilters
import co.oblatia.android.model.UserSelectedFilterToPost
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun saveCardsFilterListData(userSelectedFilterToPost: UserSelectedFilterToPost): Response<CardsFilters> =
    IRServiceProvider.cardService.saveCardFilterListContent(userSelectedFilterToPost)
