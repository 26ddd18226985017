/*
 * Suspends on the repository's recommended-cards metric update and returns the raw network result,
 * reading the metrics content from the Ref element at the moment invoke runs.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.model.CardMetricsContent
import co.oblatia.android.network.IRNetworkResult
import kotlin.jvm.internal.Ref

internal class ServerFilterApplyCallMetricsRequest(
    private val viewModel: CardsViewModel,
    private val sendModel: Ref.ObjectRef<CardMetricsContent>
) {
    suspend fun invoke(): IRNetworkResult {
        return viewModel.repository.updateRecommendedCardsMetric(sendModel.element)

    }
}
