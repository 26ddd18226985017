/*
 * Holds one reader theme's settings as read from JSON through Gson: icon names, color strings, a
 * background resource name, a theme id and name, and the current brightness and font size. Each
 * property's JSON key comes from its SerializedName annotation rather than from the Kotlin name.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

/**
 * Only brightness and fontSize are var, so they can change on an existing instance while
 * everything else stays fixed. Because this is a data class, equals, hashCode and copy cover every
 * constructor property, including those two, so changing brightness changes the hash of an
 * instance held in a set or map key. The seven color, resource and font-action properties have no
 * defaults and must be passed when it is built in Kotlin.
 */
data class ThemeModel(
    @SerializedName("book_index_icon")
    val bookIndexesIcon: String = "",

    @SerializedName("brightness_low")
    val brightnessLow: String = "",

    @SerializedName("adjust_font_small")
    val adjustFontSmall: String = "",

    @SerializedName("vertical_dots_icon")
    val verticalDotsIcon: String = "",

    @SerializedName("adjust_font_big")
    val adjustFontBig: String = "",

    @SerializedName("brightness_high")
    val brightnessHigh: String = "",

    @SerializedName("back_icon")
    val backIcon: String = "",

    @SerializedName("theme_id")
    val themeId: Int = 0,

    @SerializedName("brightness")
    var brightness: Int = 0,

    @SerializedName("font_size")
    var fontSize: Float = 0f,

    @SerializedName("pause_icon")
    val pauseIcon: String = "",

    @SerializedName("forward_sec_icon")
    val forwardSecIcon: String = "",

    @SerializedName("book_icon")
    val bookIcon: String = "",

    @SerializedName("listen_icon")
    val listenIcon: String = "",

    @SerializedName("lock_icon")
    val lockIcon: String = "",

    @SerializedName("replay_sec_icon")
    val replaySecIcon: String = "",

    @SerializedName("play_icon")
    val playIcon: String = "",

    @SerializedName("action_prev")
    val actionPrev: String = "",

    @SerializedName("action_next")
    val actionNext: String = "",

    @SerializedName("background_color")
    val backgroundColor: String,

    @SerializedName("font_color")
    val fontColor: String,

    @SerializedName("theme_name")
    val themeName: String = "",

    @SerializedName("audio_action_prev")
    val audioActionPrev: String = "",

    @SerializedName("audio_action_next")
    val audioActionNext: String = "",

    @SerializedName("index_navigate_icon")
    val indexNavigateIcon: String = "",

    @SerializedName("bg_resource_name")
    val bgImageResource: String,

    @SerializedName("font_action_icon")
    val fontChangeIcon: String,

    @SerializedName("author_name_color")
    val authorNameColor: String,

    @SerializedName("bottom_panel_bg_color")
    val bottomPanelColor: String,

    @SerializedName("progress_hint_color")
    val progressHintColor: String
)
