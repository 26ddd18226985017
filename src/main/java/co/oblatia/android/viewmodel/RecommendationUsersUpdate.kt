/*
 * Puts the given result, null included, into recommendedUsersData as is.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal fun CardsViewModel.updateRecommendationUsers(result: IRNetworkResult?) {
    recommendedUsersData.value = result
}
