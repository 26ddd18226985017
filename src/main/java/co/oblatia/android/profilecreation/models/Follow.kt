/*
 * Holds the id of a login together with the time at which that follow was made.
 */
package co.oblatia.android.profilecreation.models

import java.util.Date

data class Follow(val login_id:String, val timestamp: Date)
