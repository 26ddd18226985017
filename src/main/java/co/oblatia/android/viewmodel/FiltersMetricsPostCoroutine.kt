package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

/**
 * Coroutine to update metrics data after sending metrics to server.
 * This function is called in the [CardsViewModel] class.
 *
 * @param metricsData The [IRNetworkResult] containing metrics data to be updated.
 */
internal suspend fun CardsViewModel.filtersMetricsPost(metricsData: IRNetworkResult) {
    // The value is assigned directly, so this must be called on the main thread.
    metricsListResponseData.value = metricsData
}
