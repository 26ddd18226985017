package co.oblatia.android.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine to fetch recommended cards data from the repository.
 * This function is called in the [CardsViewModel] class.
 *
 * @param offset The offset for pagination.
 * @param limit The maximum number of items to fetch.
 * @param subjectId The ID of the subject to filter cards by.
 */
internal suspend fun CardsViewModel.recommendedCardsFetch(offset: Int, limit: Int, subjectId: String) {
    // The fetch runs on whichever dispatcher the caller uses.
    val result = repository.getRecommendedCardData(offset, limit, subjectId)
    // Setting value directly needs the main thread, so only the publish step switches there.
    withContext(Dispatchers.Main) {
        recommendedCardsResponse.value = result
    }
}
