/*
 * Stores an unfollow network result, including null, in CardsViewModel's unFollowOtherUser
 * LiveData.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal fun CardsViewModel.updateUnFollowOtherUser(response: IRNetworkResult?) {
    unFollowOtherUser.value = response
}
