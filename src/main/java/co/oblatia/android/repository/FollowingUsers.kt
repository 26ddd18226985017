/*
 * Passes a login id straight to userAccountService.getFollowingUsers and returns its result
 * unchanged.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider

suspend fun getFollowingUsers(loginId: Long) = IRServiceProvider.userAccountService.getFollowingUsers(loginId)
