/*
 * Gson maps the JSON key themes_list onto a list of themes.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class ThemesListModel(
    @SerializedName("themes_list") val themesList: List<ThemeModel> = emptyList()
)
