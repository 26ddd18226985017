/*
 * Publishes the given result under the SIGNUP_EMAIL action name; unlike login, no signup source is
 * saved.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal fun AccountFragViewModel.updateLoginAfterSignup(it: IRNetworkResult) {
    updateLoginLiveDataValue(AccountFragViewModel.AccountAction.SIGNUP_EMAIL.name, it)
}
