/*
 * Gson reads the device string here, empty when the key is absent.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class CreatedFrom(
    @SerializedName("device") val device: String = ""
)
