package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet

/**
 * Coroutine to save liked and unliked cards data to the repository.
 * This function is called in the [CardsViewModel] class.
 *
 * @param finalListToSendServer The list of liked and unliked cards data to be sent to the server.
 */
internal suspend fun CardsViewModel.filtersLikedUnliked(
    finalListToSendServer: ArrayList<HashMap<String, LinkedHashSet<Long?>?>?>?
): IRNetworkResult {
    // Identical repository call to recommendedCardsLikedUnliked; nothing is published here, and
    // the caller handles the result.
    return repository.saveLikeAndUnlikedBulk(finalListToSendServer)
}
