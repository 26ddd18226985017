/*
 * Gson model for a server message and detail, both empty by default.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class IRMessageModel (
    @SerializedName("message")
    val message:String="",
    @SerializedName("detail")
    val detailMsg:String=""
)
