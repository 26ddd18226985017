/*
 * Marks email as the signup source in account preferences, then publishes the signed-in user
 * result to login state under LOG_IN.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.network.IRNetworkResult

internal fun AccountFragViewModel.signInSucceeded(user: IRNetworkResult) {
    UserAccountPrefsHelper.getInstance(getApplication())
        .updateSignupSource(UserAccountPrefsHelper.SIGNUP_SOURCE.EMAIL.value)
    updateLoginLiveDataValue(AccountFragViewModel.AccountAction.LOG_IN.name,user)
}
