/*
 * Passes the Facebook id and access token, in that order, to userAccountService.linkFBAccount.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider

suspend fun linkWithFacebookAccount(facebookId: String, fbAccessToken: String) =
    IRServiceProvider.userAccountService.linkFBAccount(facebookId, fbAccessToken)
