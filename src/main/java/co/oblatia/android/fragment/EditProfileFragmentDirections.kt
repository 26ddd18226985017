/*
 * Provides the single argument-free navigation direction from the edit profile screen to the
 * update profile details screen.
 */
package co.oblatia.android.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import co.oblatia.android.R

class EditProfileFragmentDirections private constructor() {
  companion object {
    fun actionEditProfileFragmentToUpdateProfileDetailsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_editProfileFragment_to_updateProfileDetailsFragment)
  }
}
