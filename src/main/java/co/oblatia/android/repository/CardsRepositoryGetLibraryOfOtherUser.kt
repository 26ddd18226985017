/*
 * Forwards loginId to cardService.getLibraryofOtherUser and returns its Response. The declared
 * type is nullable, so callers must handle null as well as HTTP errors.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.profilecreation.models.ThirdPartyBookItemsList
import retrofit2.Response

internal suspend fun CardsRepository.getLibraryOfOtherUser(loginId: Long): Response<ThirdPartyBookItemsList>? =
    IRServiceProvider.cardService.getLibraryofOtherUser(loginId)
