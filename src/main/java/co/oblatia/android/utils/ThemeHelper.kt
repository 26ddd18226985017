package co.oblatia.android.utils

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import co.oblatia.android.helper.DarkModeprefHelper

object ThemeHelper {

    /**
     * following the system night mode is supported from Android P on
     */
    private val systemSupportsNightMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /**
     * Used to change statusBar color. Smartly mutating window and it's decorView's flags
     * based on supplied color and it's brightness.
     *
     * @param window         window belongs to activity of which statusBar's color you want to change.
     * @param toColor        new color of statusBar
     * @param isNeedLightBar when set, the light status bar mode is kept off whatever the color is.
     * @see .isColorDark
     */
    @JvmStatic
    fun changeStatusBarColor(window: Window, toColor: Int, isNeedLightBar: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = toColor
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            var oldFlags = decor.systemUiVisibility
            // Clear the light flag first. Otherwise a light bar set for an earlier color would
            // stay on after switching to a dark one.
            oldFlags = oldFlags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            // Light bar mode (dark icons) is used only for a light color, and only when the caller
            // allows it.
            if (!isNeedLightBar && !isColorDark(toColor)) {
                decor.systemUiVisibility = oldFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                decor.systemUiVisibility = oldFlags
            }
        }
    }

    /**
     * Compute brightness of passed color.
     *
     * @param color color that brightness should be measured for
     * @return calculated brightness
     */
    fun isColorDark(color: Int): Boolean {
        // Weighted luma, with weights summing to 1: white gives 0 and black gives 1. Gray 128
        // gives 0.498 (light); gray 127 gives 0.502 (dark).
        val darkness: Double = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return darkness >= 0.5
    }

    /**
     * follows the system night mode when the user picked the system mode,
     * otherwise the user's own dark mode choice
     */
    @JvmStatic
    fun isDarkMode(context: Context): Boolean {
        // Masking keeps only the night bits of uiMode.
        val nightMode = context.resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK)
        // The system-mode preference takes precedence. The stored dark flag is read only when
        // system mode is off.
        if (DarkModeprefHelper.getInstance(context).getIsSystemMode()) {
            return nightMode == Configuration.UI_MODE_NIGHT_YES
        }
        if (DarkModeprefHelper.getInstance(context).getIsDarkMode()) {
            return true
        }
        return false
    }

    /**
     * changes the theme of app
     * @param theme
     */
    @JvmStatic
    fun applyTheme(theme: ThemeMode) {
        // Any exception while switching is swallowed, leaving the previous night mode in place.
        try {
            Log.i("KOD", "Applying ${theme::class.java.simpleName} theme")
            when (theme) {
                is ThemeMode.Light -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                is ThemeMode.Dark -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
                is ThemeMode.Default -> {
                    // Below Android P, the default theme falls back to light.
                    if (systemSupportsNightMode) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                }

            }
        } catch (ignore: Exception) {
        }
    }

    /**
     * sealed class for different theme modes.
     */
    sealed class ThemeMode {
        object Light : ThemeMode()
        object Dark : ThemeMode()
        object Default : ThemeMode()
    }
}
