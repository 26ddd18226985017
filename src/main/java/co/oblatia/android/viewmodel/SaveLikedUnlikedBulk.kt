/*
 * Sends the given like and unlike entries to the view model's repository in one bulk save call and
 * returns its network result.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet

class SaveLikedUnlikedBulk(
    private val viewModel: CardsViewModel,
    private val list: ArrayList<HashMap<String, LinkedHashSet<Long?>?>?>?
) {
    suspend operator fun invoke(): IRNetworkResult {
        return viewModel.repository.saveLikeAndUnlikedBulk(list)
    }
}
