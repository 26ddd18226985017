/*
 * Pairs optional stats and profile data, both null unless supplied.
 */
package co.oblatia.android.model

data class UserProfileMain(val stats: Stats? = null, val userprofile: profileDataPref? = null)
