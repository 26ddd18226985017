/*
 * Delegates the user fetch to the repository and returns its result unchanged.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal suspend fun AccountFragViewModel.requestUser(): IRNetworkResult = repository.getUser()
