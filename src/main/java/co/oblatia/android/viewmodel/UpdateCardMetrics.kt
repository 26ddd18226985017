/*
 * Reads the holder's element only when invoked, then sends those metrics through the repository's
 * recommended-card metric update and returns its network result.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.model.CardMetricsContent
import co.oblatia.android.network.IRNetworkResult
import kotlin.jvm.internal.Ref

class UpdateCardMetrics(
    private val viewModel: CardsViewModel,
    private val sendModel: Ref.ObjectRef<CardMetricsContent>,
) {
    suspend operator fun invoke(): IRNetworkResult {
        return viewModel.repository.updateRecommendedCardsMetric(sendModel.element)
    }
}
