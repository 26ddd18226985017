/*
 * Holds one shared set of reader display settings: the selected theme, font size, brightness and
 * audio speed, all saved in the "book_theme" preferences. Themes come from the bundled themes.json
 * asset. The first parse selects the first theme if none has been saved yet. The selected theme is
 * stored as JSON and decoded lazily when first read.
 */
package co.oblatia.android.model

import android.content.Context

import co.oblatia.android.helper.PreferenceHelper
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.FileUtils
import co.oblatia.android.utils.JsonUtils

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class BookTheme private constructor(private val context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: BookTheme? = null
        /**
         * The second null check inside synchronized stops two threads that both saw null from each
         * building an instance; later callers' contexts are ignored.
         */
        fun getInstance(context: Context): BookTheme = INSTANCE ?: synchronized(this) {
            INSTANCE ?: BookTheme(context).also { INSTANCE = it }
        }
    }

    private var themesListModel: ThemesListModel? = null

    private val THEME_MODEL = "current_theme"
    private val FONT_SIZE = "font_size"
    private val BRIGHTNESS = "brightness"
    private val AUDIO_SPEED = "audio_speed"

    private val THEMES_FILE_NAME = "themes.json"
    private val themePreference =PreferenceHelper.customPrefs(context, "book_theme")
    var currentTheme: ThemeModel? = null
        get() {
            // If decoding gives null, the field stays null, so decoding is tried again on the next
            // read.
            if (field == null) {
                field = JsonUtils.fromJson(
                    PreferenceHelper.get(themePreference, THEME_MODEL, ""),ThemeModel::class.java)
            }
            return field
        }
        private set
    private var brightness =
        themePreference.getInt(BRIGHTNESS, -1)
    var fontSize = themePreference.getFloat(FONT_SIZE, 16.0f)
    var audioSpeed = themePreference.getFloat(AUDIO_SPEED, 1.0f)

    fun parseThemes() {
        val jsonFileString = FileUtils.getJsonDataFromAsset(context, THEMES_FILE_NAME)
        val gson = JsonUtils.getDefaultGson()
        val listPersonType: Type = object : TypeToken<ThemesListModel?>() {}.type
        themesListModel = gson.fromJson(jsonFileString, listPersonType)
        val themesList = themesListModel?.themesList.orEmpty()

        //setting default theme for first time load
        var defaultTheme = currentTheme

        // The key is absent until updateCurrentTheme first writes it, so a saved choice is never
        // replaced by the first asset theme.
        if (themesList.isNotEmpty() && !themePreference.contains(THEME_MODEL)) {
            defaultTheme = themesList[0]

            currentTheme = defaultTheme

            updateCurrentTheme(defaultTheme)
        }
    }

    fun updateCurrentTheme(currentTheme: ThemeModel) {
        this.currentTheme = currentTheme
        PreferenceHelper.set(themePreference, THEME_MODEL, JsonUtils.toJson(currentTheme) ?: "")
    }

    /**
     * Replaces the stored theme with the asset entry whose themeId matches it; nothing changes if
     * no theme is selected or no id matches.
     */
    fun forceUpdateCurrentTheme() {
        val currentTheme = this.currentTheme
        val jsonFileString = FileUtils.getJsonDataFromAsset(context, THEMES_FILE_NAME)
        val gson = JsonUtils.getDefaultGson()
        val listPersonType: Type = object : TypeToken<ThemesListModel?>() {}.type
        themesListModel = gson.fromJson(jsonFileString, listPersonType)
        val themesList = themesListModel?.themesList
        themesList?.forEach {
            if (currentTheme != null && it.themeId == currentTheme.themeId) {
                updateCurrentTheme(it)
            }
        }
    }

    /**
     * Font size and audio speed are always saved, brightness only when isUpdateBrightness is true;
     * the selected theme's fields change in memory only, since its JSON is not rewritten.
     */
    fun updateBrightnessAndFont(
        isUpdateBrightness: Boolean,
        brightness: Int,
        fontSize: Float,
        audioSpeed: Float
    ) {
        this.fontSize = fontSize
        this.audioSpeed = audioSpeed
        this.currentTheme?.apply {
            this.fontSize = fontSize
        }
        if (isUpdateBrightness) {
            this.brightness = brightness
            this.currentTheme?.apply {
                this.brightness = brightness
            }
            PreferenceHelper.set(themePreference, BRIGHTNESS, brightness)
        }
        PreferenceHelper.set(themePreference, FONT_SIZE, this.fontSize)
        PreferenceHelper.set(themePreference, AUDIO_SPEED, audioSpeed)

    }

    /**
     * Parsing on first call may also apply the first-run default theme.
     */
    fun getThemesList(): List<ThemeModel> {
        if (themesListModel == null) parseThemes()
        return themesListModel?.themesList ?: emptyList()
    }

    /**
     * -1 means no saved value: a stored 120 is returned as is, while -1 falls back to the current
     * screen brightness.
     */
    fun getBrightness(): Int {
       val prefBrightness = themePreference.getInt(BRIGHTNESS, -1)
       return if (prefBrightness == -1) {
           AppUtils.getScreenBrightness(context)
       } else {
           themePreference.getInt(BRIGHTNESS, -1)
       }
    }

    fun updateAudioSpeed(audioSpeed: Float) {
        this.audioSpeed = audioSpeed
        PreferenceHelper.set(themePreference, AUDIO_SPEED, audioSpeed)
    }

}
