/*
 * Serializable pairing of optional stats with profile data that cannot be null.
 */
package co.oblatia.android.model

import java.io.Serializable

data class UserProfileResult(val stats: Stats? = null, val userprofile: profileDataPref) : Serializable
