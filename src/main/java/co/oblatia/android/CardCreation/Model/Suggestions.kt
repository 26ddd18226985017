/*
 * Serializable record of one suggestion, holding book, chapter, author and card text fields that
 * each default to an empty string.
 */
package co.oblatia.android.CardCreation.Model

import java.io.Serializable

data class Suggestions(
    var book_id: String = "",
    var chapter_name: String = "",
    var content: String = "",
    var suggestion_id: String = "",
    var title: String = "",
    var discover_url: String = "",
    var cover_url: String = "",
    var author_name: String = "",
    val card_type:String=""
) : Serializable
