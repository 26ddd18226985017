/*
 * Assigns a metrics network result to the view model's metricsListResponseData each time invoke
 * runs.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal class ServerFilterApplyCallMetricsUpdate(
    private val viewModel: CardsViewModel,
    private val metricsData: IRNetworkResult
) {
    fun invoke() {
        viewModel.metricsListResponseData.value =
            metricsData
    }
}
