/*
 * Wraps a plain list of suggestion strings; the list has no default value.
 */
package co.oblatia.android.model

data class Suggestions(
    val suggestions: List<String>
)
