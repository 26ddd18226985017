/*
 * Stores the theme choice as two boolean flags in the preferences that
 * PreferenceHelper.customPrefs returns for "DARK_MODE", and turns them into a theme mode. The
 * system flag defaults to true and takes priority over the dark flag. getDarkStatus and
 * getDarkStatusText therefore give default/System, then dark/Dark, else light/Light, and appyTheme
 * maps that status to a ThemeHelper mode. One instance is shared through getInstance.
 */
package co.oblatia.android.helper

import android.content.Context
import android.content.SharedPreferences
import co.oblatia.android.utils.ThemeHelper
import com.google.android.exoplayer2.util.Log

class DarkModeprefHelper private constructor(private var context: Context) {

    private var isDarkmode_pref: SharedPreferences = PreferenceHelper.customPrefs(context, "DARK_MODE")
    val IS_DARK_MODE = "is_dark_mode"
    val IS_DARK_SYSTEM = "is_dark_system"

    companion object {
        @Volatile
        private var INSTANCE: DarkModeprefHelper? = null

        // Double-checked locking so only one helper is ever created
        fun getInstance(context: Context): DarkModeprefHelper {
            INSTANCE?.let {
                return it
            }
            synchronized(this) {
                INSTANCE?.let {
                    return it
                }
                // Only the context passed on the first call is kept. Later calls reuse that
                // instance whatever context they pass.
                val instance = DarkModeprefHelper(context)
                INSTANCE = instance
                return instance
            }
        }
    }

    fun appyTheme() {
        val status = getDarkStatus()
        // Compares against the exact strings that getDarkStatus returns; any other value falls
        // through to Light.
        if (status == "default") ThemeHelper.applyTheme(ThemeHelper.ThemeMode.Default)
        else if (status == "dark"){
            ThemeHelper.applyTheme(ThemeHelper.ThemeMode.Dark)
        }else {
            ThemeHelper.applyTheme(ThemeHelper.ThemeMode.Light)
        }
    }

    fun setDarkMode(enabled: Boolean) {
        PreferenceHelper.set(isDarkmode_pref,IS_DARK_MODE,enabled)
    }

    fun setSystemMode(enabled: Boolean) {
        PreferenceHelper.set(isDarkmode_pref,IS_DARK_SYSTEM,enabled)
    }

    fun getIsDarkMode() : Boolean{
       return isDarkmode_pref.getBoolean(IS_DARK_MODE,false)
    }

    fun getIsSystemMode() : Boolean{
        return isDarkmode_pref.getBoolean(IS_DARK_SYSTEM,true)
    }

    fun getDarkStatus(): String {
        return when {
            getIsSystemMode() -> "default"
            getIsDarkMode() -> "dark"
            else -> "light"
        }
    }

    fun getDarkStatusText(): String {
        Log.d("KOD", "getIsSystemMode : ${getIsSystemMode()}")
        return when {
            getIsSystemMode() -> "System"
            getIsDarkMode() -> "Dark"
            else -> "Light"
        }
    }
}
