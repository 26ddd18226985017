/*
 * Serializable holder for a comment author's names, handle, picture and creator field, each read
 * by Gson from its JSON key and empty by default.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class MetaComments : Serializable {
    @SerializedName("firstname")
    val firstname: String = ""

    @SerializedName("lastname")
    val lastname: String = ""

    @SerializedName("userhandle")
    val userhandle: String = ""

    @SerializedName("profile_picture")
    val profile_picture: String = ""

    @SerializedName("comment_created_by")
    val comment_created_by: String = ""
}
