/*
 * Serializable chapter with a name and its list of suggestions.
 */
package co.oblatia.android.CardCreation.Model

import java.io.Serializable

data class Chapter(
    var chapter_name: String,
    var suggestions: List<Suggestions>
) : Serializable
