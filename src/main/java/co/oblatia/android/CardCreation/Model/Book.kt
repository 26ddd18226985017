/*
 * Serializable book holding an id, a title and its chapters.
 */
package co.oblatia.android.CardCreation.Model

import java.io.Serializable

data class Book(
    var book_id: String,
    var chapters: List<Chapter>,
    var title: String
) : Serializable
