/*
 * Stores the given unlink result, which may be null, in linkFbAccountResponse.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

fun AccountFragViewModel.publishUnlinkFbResult(fbLoginResponse: IRNetworkResult?) {
    linkFbAccountResponse.value = fbLoginResponse
}
