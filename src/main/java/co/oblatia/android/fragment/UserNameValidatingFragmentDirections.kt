/*
 * Builds the NavDirections for the action
 * R.id.action_userNameValidatingFragment_to_changeUsernameFragment, packing the same two optional
 * values into a Bundle. Callers go through the companion factory, which hides the private data
 * class behind the NavDirections interface. The navigation controller then asks that class for its
 * action id and argument Bundle.
 */
package co.oblatia.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import co.oblatia.android.R
import co.oblatia.android.model.UserProfile
import co.oblatia.android.model.profileDataPref
import java.io.Serializable

class UserNameValidatingFragmentDirections private constructor() {
  private data class ActionUserNameValidatingFragmentToChangeUsernameFragment(
    val userdata: UserProfile? = null,
    val profileData: profileDataPref? = null
  ) : NavDirections {
    public override fun getArguments(): Bundle {
      val result = Bundle()
      // This uses the same keys and the same Parcelable-before-Serializable order as
      // UserNameValidatingFragmentArgs.toBundle, so UserNameValidatingFragmentArgs.fromBundle can
      // read this Bundle.
      if (Parcelable::class.java.isAssignableFrom(UserProfile::class.java)) {
        result.putParcelable("userdata", this.userdata as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(UserProfile::class.java)) {
        result.putSerializable("userdata", this.userdata as Serializable?)
      }
      if (Parcelable::class.java.isAssignableFrom(profileDataPref::class.java)) {
        result.putParcelable("profileData", this.profileData as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(profileDataPref::class.java)) {
        result.putSerializable("profileData", this.profileData as Serializable?)
      }
      return result
    }

    public override fun getActionId(): Int = R.id.action_userNameValidatingFragment_to_changeUsernameFragment
  }

  companion object {
    fun actionUserNameValidatingFragmentToChangeUsernameFragment(
      userdata: UserProfile? = null,
      profileData: profileDataPref? = null
    ): NavDirections = ActionUserNameValidatingFragmentToChangeUsernameFragment(userdata,
        profileData)
  }
}
