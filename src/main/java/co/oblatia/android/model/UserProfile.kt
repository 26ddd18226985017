/*
 * Serializable user profile in which every field has an empty default.
 */
package co.oblatia.android.model

import java.io.Serializable

data class UserProfile(

    var description: String = "",
    var firstname: String = "",
    var lastname: String = "",
    @Transient var viewType: Int = 0,
    var profile_picture: ProfileImageTypeData = ProfileImageTypeData(),
    var userhandle: String = "",
    var website: String = ""
) : Serializable
