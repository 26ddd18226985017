package co.oblatia.android.viewmodel

import co.oblatia.android.model.CardMetricsContent
import co.oblatia.android.network.IRNetworkResult

/**
 * Coroutine to send recommended cards metrics to the repository.
 */
internal suspend fun CardsViewModel.recommendedCardsMetrics(sendModel: CardMetricsContent): IRNetworkResult {
    // Same repository call as filtersMetrics; the result is returned without being published.
    return repository.updateRecommendedCardsMetric(sendModel)
}
