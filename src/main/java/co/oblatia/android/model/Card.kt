/*
 * Describes one card as plain immutable data, with its styling held in a nested CardMeta.
 */
package co.oblatia.android.model

import java.io.Serializable

/**
 * Java serialization of a Card also needs CardMeta to be Serializable, which it is.
 */
data class Card(
    val author_name: String,
    val book_id: String,
    val card_id: String,
    val card_meta: CardMeta,
    val card_status: String,
    val card_type: String,
    val content: String,
    val created_at: String,
    val created_by: String,
    val created_type: String,
    val duplicate_of: Any,
    val share_image: Any,
    val title: String,
    val updated_at: String,
    val updated_by: String
):Serializable
