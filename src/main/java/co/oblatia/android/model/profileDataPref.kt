/*
 * Holds one user profile as a Serializable data class; text fields default to empty strings,
 * login_id to 0 and follows to false.
 */
package co.oblatia.android.model

import java.io.Serializable
import java.util.Date

/**
 * email, timestamp, firebase_id and notification_setting are val, so only the constructor or
 * copy() can set them; the rest stay mutable.
 */
data class profileDataPref (var description: String? = "",
                            var firstname: String? = "",
                            var lastname: String? = "",
                            var login_id: Long = 0,
                            var profile_picture: String? = "",
                            var userhandle: String? = "",
                            var website: String? = "",
                            var follows: Boolean = false,
                            val email: String?= "",
                            val timestamp: Date? = null,
                            val firebase_id: String? = "",
                            val notification_setting: NotificationSettings? = null
): Serializable{
}
