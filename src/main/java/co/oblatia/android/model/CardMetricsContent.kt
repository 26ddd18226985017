/*
 * Groups CardMetrics events under one subject_id; the events list can be reassigned.
 */
package co.oblatia.android.model

data class CardMetricsContent(
    val subject_id: String,
    var events: List<CardMetrics>
)
