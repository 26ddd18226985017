/*
 * Describes one tutorial screen entirely in strings: background and logo resource names, title,
 * description and text color.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class TutorialScreen(
    @SerializedName("bg_resource_name")
    val bgImageResource: String ,

    @SerializedName("title")
    val title: String,

    @SerializedName("description")
    val description: String ,

    @SerializedName("text_color")
    val textColor: String,

    @SerializedName("logo_name")
    val logoResource: String
)
