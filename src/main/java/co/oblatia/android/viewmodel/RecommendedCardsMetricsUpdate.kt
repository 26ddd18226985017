/*
 * Stores the non-null metrics result in metricsListResponseData, replacing any earlier value.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

internal fun CardsViewModel.updateMetricsListResponse(metricsData: IRNetworkResult) {
    metricsListResponseData.value = metricsData
}
