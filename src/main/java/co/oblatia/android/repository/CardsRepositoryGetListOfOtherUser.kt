/*
 * Forwards loginId to cardService.getListOfOtherUser and returns its Response. The declared result
 * is nullable, so callers need a null check.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.profilecreation.models.ThirdPartyPlayList
import retrofit2.Response

internal suspend fun CardsRepository.getListOfOtherUser(loginId: Long): Response<ThirdPartyPlayList>? =
    IRServiceProvider.cardService.getListOfOtherUser(loginId)
