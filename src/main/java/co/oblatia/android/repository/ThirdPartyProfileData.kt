/*
 * Passes a login id to userAccountService.getThirdPartyProfile and returns its result unchanged.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider

suspend fun getThirdPartyProfileData(loginId: Long) =
    IRServiceProvider.userAccountService.getThirdPartyProfile(loginId)
