/*
 * Suspends on cardService.getRecommendedUsers and returns its Retrofit Response of ProfileSearch
 * unchanged, taking no arguments and keeping no state.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.ProfileSearch
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

internal suspend fun CardsRepository.getRecommendedUsers(): Response<ProfileSearch> =
    IRServiceProvider.cardService.getRecommendedUsers()
