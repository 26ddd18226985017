/*
 * Wraps one page of notifications with the limit and offset that bound it.
 */
package co.oblatia.android.profilecreation.models

data class NotificationResponseModel(
    val limit: Int,
    val notifications: List<Notification>,
    val offset: Int
)
