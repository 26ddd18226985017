/*
 * Wraps the Google token model in a "google" JSON object for requests.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class GoogleSignInReqModel(
    @SerializedName("google")
    val google: GoogleSignInModel
)
