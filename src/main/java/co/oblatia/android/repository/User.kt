/*
 * Suspending pass-through that returns userAccountService.getUser's result, so callers need a
 * coroutine.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider

suspend fun getUser() = IRServiceProvider.userAccountService.getUser()
