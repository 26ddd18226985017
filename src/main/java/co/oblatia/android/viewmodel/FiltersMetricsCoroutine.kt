package co.oblatia.android.viewmodel

import co.oblatia.android.model.CardMetricsContent
import co.oblatia.android.network.IRNetworkResult

/**
 * Coroutine to send metrics for a card to the repository.
 * This function is called in the [CardsViewModel] class.
 *
 * @param sendModel The [CardMetricsContent] containing metrics data to be sent.
 */
 internal suspend fun CardsViewModel.filtersMetrics(sendModel: CardMetricsContent): IRNetworkResult {
    // Same call as recommendedCardsMetrics; the returned result is not published here but left to
    // the caller.
    return repository.updateRecommendedCardsMetric(sendModel)
}
