/*
 * Returns the repository's getUser result as is, suspending until it completes.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal suspend fun AccountFragViewModel.getUserResponse(): IRNetworkResult {
    return this@getUserResponse.repository.getUser()
}
