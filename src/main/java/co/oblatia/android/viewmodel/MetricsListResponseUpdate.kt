/*
 * Publishes a network result to the model's metricsListResponseData when invoked, replacing
 * whatever value it held before.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal class MetricsListResponseUpdate(
    private val model: CardsViewModel,
    private val response: IRNetworkResult
) {
    operator fun invoke() {
        model.metricsListResponseData.value = response
    }
}
