/*
 * Reads the session subject into the shared subjectId reference, requests one page of recommended
 * cards for it, then stores the result on the main dispatcher.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.helper.SessionManagerHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CardsViewModel.fetchRecommendedCards(
    subjectId: Ref.ObjectRef<String>,
    pageOffset: Int,
    limit: Int
) {
    subjectId.element = SessionManagerHelper.getInstance().subject
    // Requires a session subject: the !! below throws NullPointerException when none is stored.
    val recommendedCardsResponseData = repository.getRecommendedCardData(
        pageOffset,
        limit,
        subjectId.element!!
    )
    withContext(Dispatchers.Main) {
        recommendedCardsResponse.value = recommendedCardsResponseData
    }
}
