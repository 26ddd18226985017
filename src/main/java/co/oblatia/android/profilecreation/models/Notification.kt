/*
 * Holds one notification record; login_id is nullable, yet defaults to 0.
 */
package co.oblatia.android.profilecreation.models

import java.io.Serializable

data class Notification(
    val created_at: String,
    val login_id: Long? = 0,
    val meta: Meta,
    val notification_type: String
): Serializable
