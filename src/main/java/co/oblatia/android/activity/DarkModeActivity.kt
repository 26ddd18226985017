/*
 * Lets the user pick the app's night mode with two switches, saves each choice through
 * DarkModeprefHelper and applies it at once through AppCompatDelegate. The system switch takes
 * priority: while it is on, the dark switch only saves its value, and turning the system switch
 * off falls back to the last dark-switch value. d1 and d2 mirror the two saved flags so each
 * listener can read the other switch's state. The back arrow and system back both pop a fragment
 * back stack entry first, and leave the activity only when that stack is empty.
 */
package co.oblatia.android.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import co.oblatia.android.R
import co.oblatia.android.helper.DarkModeprefHelper
import co.oblatia.android.utils.ThemeHelper
import com.google.android.material.switchmaterial.SwitchMaterial

class DarkModeActivity : AppCompatActivity() {
    private lateinit var darkPrefsHelper: DarkModeprefHelper
    /**
     * Last known dark-switch value, read by the system-switch listener when that switch is turned
     * off.
     */
    var d1 = true
    /**
     * Last known system-switch value; while it is true, dark-switch changes are saved but not
     * applied.
     */
    var d2 = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.dark_mode)

        darkPrefsHelper = DarkModeprefHelper.getInstance(this)

        // Initialize switches
        val darkReleaseSwitch = findViewById<SwitchMaterial>(R.id.btndarkReleaseSwitch)
        // Checked states are restored before the listeners are attached below, so restoring them
        // does not save or apply a theme.
        darkReleaseSwitch.isChecked = darkPrefsHelper.getIsDarkMode()

        val systemDarkSwitch = findViewById<SwitchMaterial>(R.id.btnSystemDarkSwitch)
        systemDarkSwitch.isChecked = darkPrefsHelper.getIsSystemMode()

        d1 = darkPrefsHelper.getIsDarkMode()
        d2 = darkPrefsHelper.getIsSystemMode()
        findViewById<SwitchMaterial>(R.id.btndarkReleaseSwitch).setOnCheckedChangeListener { _, isChecked ->
            darkPrefsHelper.setDarkMode(isChecked)
            d1 = isChecked
            // Example: with system mode on (d2 true), turning dark on saves true but leaves the
            // follow-system theme in place.
            if (!d2)
                if (isChecked) {
                    applyTheme(ThemeHelper.ThemeMode.Dark)
                } else {
                    applyTheme(ThemeHelper.ThemeMode.Light)
                }
        }

        findViewById<SwitchMaterial>(R.id.btnSystemDarkSwitch).setOnCheckedChangeListener { _, isChecked ->
            darkPrefsHelper.setSystemMode(isChecked)
            if (isChecked) {
                applyTheme(ThemeHelper.ThemeMode.Default)
            } else {
                if (d1) {
                    applyTheme(ThemeHelper.ThemeMode.Dark)
                } else {
                    applyTheme(ThemeHelper.ThemeMode.Light)

                }
            }
            d2 = isChecked
        }
        findViewById<AppCompatImageView>(R.id.backfromdark).setOnClickListener {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()

            } else {
                super.onBackPressed()
            }
        }

    }

    fun applyTheme(theme: ThemeHelper.ThemeMode) {
        try {
            when (theme) {
                ThemeHelper.ThemeMode.Light -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
                )

                ThemeHelper.ThemeMode.Dark -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
                )

                // Default follows the device only on API 28 and up; older devices get light mode.
                ThemeHelper.ThemeMode.Default -> {
                    if (android.os.Build.VERSION.SDK_INT >= 28) {
                        AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                        )
                    } else {
                        AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_NO
                        )
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else // empty stack
            super.onBackPressed()
    }
}
