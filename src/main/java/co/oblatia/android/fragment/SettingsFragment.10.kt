package co.oblatia.android.fragment

import androidx.fragment.app.Fragment
import co.oblatia.android.utils.OnDayNightStateChanged

class SettingsFragment : Fragment(), OnDayNightStateChanged {

    companion object {
        /**
         * Lets Java callers write SettingsFragment.newInstance() without going through Companion.
         */
        @JvmStatic
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
}
