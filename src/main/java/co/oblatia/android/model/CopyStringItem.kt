/*
 * Gson-read code and text pair; both default to empty strings.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class CopyStringItem(
    @SerializedName("code") val code: String = "",
    @SerializedName("text") val text: String = ""
)
