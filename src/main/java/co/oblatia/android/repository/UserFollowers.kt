/*
 * Passes a login id to userAccountService.getUserFollowers and returns its result from a
 * coroutine.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider

suspend fun getUserFollowers(loginId: Long) = IRServiceProvider.userAccountService.getUserFollowers(loginId)
