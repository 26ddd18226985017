package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet

/**
 * Coroutine to save liked and unliked cards to the repository.
 * This function is called in the [CardsViewModel] class.
 *
 * @param finalListToSendServer The list of liked and unliked cards to be saved.
 */
internal suspend fun CardsViewModel.recommendedCardsLikedUnliked(finalListToSendServer: ArrayList<HashMap<String, LinkedHashSet<Long?>?>?>?): IRNetworkResult {
    // The result is returned without being published; the caller decides where it goes and on
    // which thread.
    return repository.saveLikeAndUnlikedBulk(finalListToSendServer)
}
