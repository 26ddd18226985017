/*
 * Pairs a login id with its Stats object in a response.
 */
package co.oblatia.android.CardCreation.Model

import co.oblatia.android.model.Stats

data class StatsResponseModel(
    val login_id: String,
    val stats: Stats
)
