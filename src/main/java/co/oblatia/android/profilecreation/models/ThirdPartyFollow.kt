/*
 * Wraps a single Follow value in an outer object whose only field is follow.
 */
package co.oblatia.android.profilecreation.models

data class ThirdPartyFollow(
    val follow: Follow
)
