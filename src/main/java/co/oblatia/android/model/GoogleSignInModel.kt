/*
 * Gson model carrying a Google ID token under the "id_token" key.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class GoogleSignInModel(
    @SerializedName("id_token")
    val idToken:String="",
)
