/*
 * Carries a user's login id, handle, first and last names and profile picture, mapped by Gson from
 * the JSON keys in each SerializedName.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Because it is Serializable, it can be passed whole through Java serialization; every field
 * defaults to an empty string.
 */
public data class Profile constructor(
    @SerializedName("login_id")
    val loginId: String = "",
    @SerializedName("userhandle")
    val userHandle: String = "",
    @SerializedName("firstname")
    val firstName: String = "",
    @SerializedName("lastname")
    val lastName: String = "",
    @SerializedName("profile_picture")
    val profilePicture: String = ""
):Serializable
