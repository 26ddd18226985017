/*
 * Suspending pass-through to userAccountService.getUserStats, whose return type this function
 * takes on.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider

suspend fun getUserStats() =
    IRServiceProvider.userAccountService.getUserStats()
