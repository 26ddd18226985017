/*
 * Passes first and last name, in that order, to userAccountService.getUserNameSuggestions without
 * checks.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider

suspend fun getUserNameSuggestions(firstName: String, lastName: String) =
    IRServiceProvider.userAccountService.getUserNameSuggestions(firstName, lastName)
