/*
 * Marks the signup source as email in the user account preferences, then publishes the result
 * under the LOG_IN action name through updateLoginLiveDataValue.
 */
package co.oblatia.android.viewmodel

import android.app.Application
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.network.IRNetworkResult

internal fun AccountFragViewModel.updateLoginAfterLogin(it: IRNetworkResult) {
    UserAccountPrefsHelper.getInstance(getApplication<Application>())
        .updateSignupSource(UserAccountPrefsHelper.SIGNUP_SOURCE.EMAIL.value)
    updateLoginLiveDataValue(AccountFragViewModel.AccountAction.LOG_IN.name, it)
}
