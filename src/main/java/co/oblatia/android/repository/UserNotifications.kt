/*
 * Forwards the offset and limit unchanged to userAccountService.getUserNotifications, adding no
 * bounds checks.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider

suspend fun getUserNotifications(offset: Int, limit: Int) =
    IRServiceProvider.userAccountService.getUserNotifications(offset, limit)
