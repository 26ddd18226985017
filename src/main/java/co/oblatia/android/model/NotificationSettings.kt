/*
 * Holds two nullable notification flags, social and new_book, both defaulting off.
 */
package co.oblatia.android.model

import java.io.Serializable

data class NotificationSettings(
    var social: Boolean? = false,
    var new_book: Boolean? = false
):Serializable
