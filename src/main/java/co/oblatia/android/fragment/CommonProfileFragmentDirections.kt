/*
 * Builds argument-free navigation directions for the two actions that leave the common profile
 * screen, each wrapping one action id in an ActionOnlyNavDirections.
 */
package co.oblatia.android.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import co.oblatia.android.R

class CommonProfileFragmentDirections private constructor() {
  companion object {
    fun actionCommonProfileFragmentToEditProfileFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_commonProfileFragment_to_editProfileFragment)

    fun actionCommonProfileFragmentToSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_commonProfileFragment_to_settingsFragment)
  }
}
