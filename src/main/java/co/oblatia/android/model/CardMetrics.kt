/*
 * Records one timed action on a card; model and slot_id may be null.
 */
package co.oblatia.android.model

data class CardMetrics(
    val model:String?,
    val action_timestamp: String,
    val action: Int,
    val duration: Long,
    val book_card_id: Long,
    val slot_id: String?
)
