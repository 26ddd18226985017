/*
 * Stores a card-metrics network result in the model's metricsListResponseData value.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult

fun updateMetricsListResponse(model: CardsViewModel, metricsData: IRNetworkResult) {
    model.metricsListResponseData.value = metricsData
}
