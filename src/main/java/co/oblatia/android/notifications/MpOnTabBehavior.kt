/*
 * Mutable pair of type and uri strings, both defaulting to empty.
 */
package co.oblatia.android.notifications

data class MpOnTabBehavior(
    var type: String = "",
    var uri: String = ""
)
