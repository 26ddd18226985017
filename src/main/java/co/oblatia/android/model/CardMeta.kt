/*
 * Holds a card's gradient colors, tint flag and background image, mapping snake_case JSON keys
 * through Gson annotations.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and Gson keeps these
 * defaults for missing keys.
 */
data class CardMeta(
    @SerializedName("start_color")
    val startColor: String = "",
    @SerializedName("end_color")
    val endColor: String = "",
    @SerializedName("tint")
    var cardtint: Boolean = false,
    @SerializedName("bg_image")
    var bgImage: String = ""
):Serializable
