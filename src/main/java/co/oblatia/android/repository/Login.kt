/*
 * Passes the email text and password unchanged to userAccountService.login from a coroutine.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider

suspend fun login(emailText: String, password: String) =
    IRServiceProvider.userAccountService.login(emailText, password)
