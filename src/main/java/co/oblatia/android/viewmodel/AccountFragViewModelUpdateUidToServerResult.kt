/*
 * Once the UID has been sent to the server, saves the current session subject locally if that call
 * succeeded.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.network.IRNetworkResult

/**
 * update the subject to the local shared presences
 */
internal fun AccountFragViewModel.updateUidToServerResult(sendUID: IRNetworkResult) {
    // Any non-Success result leaves the stored local value unchanged.
    if (sendUID is IRNetworkResult.Success) {
        UserAccountPrefsHelper.getInstance(getApplication())
            .updateFirebaseIdLocal(SessionManagerHelper.getInstance().subject)
    }
}
