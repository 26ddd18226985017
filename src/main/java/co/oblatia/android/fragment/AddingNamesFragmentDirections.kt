/*
 * Builds the navigation directions from one fragment to another, carrying an optional UserProfile
 * and profileDataPref as bundle arguments. The companion factory wraps both values in a private
 * data class, which the navigation component reads for its action id and argument bundle.
 */
package co.oblatia.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import co.oblatia.android.R
import co.oblatia.android.model.UserProfile
import co.oblatia.android.model.profileDataPref
import java.io.Serializable

public class AddingNamesFragmentDirections private constructor() {
  private data class ActionAddingNamesFragmentToUserBioFragment(
    public val userdata: UserProfile? = null,
    public val profileData: profileDataPref? = null
  ) : NavDirections {
    public override fun getActionId(): Int =
      R.id.action_addingNamesFragment_to_userBioFragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    public override fun getArguments(): Bundle
      {
        val result = Bundle()
        // The check is on the declared class, not the value, so a null userdata still lands under
        // "userdata" as null. If UserProfile is neither Parcelable nor Serializable, the key is
        // left out.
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
  }

  public companion object {
    /**
     * Both arguments default to null, so a call with no arguments gives a bundle whose keys map to
     * null.
     */
    public fun actionAddingNamesFragmentToUserBioFragment(userdata: UserProfile? = null,
        profileData: profileDataPref? = null): NavDirections =
        ActionAddingNamesFragmentToUserBioFragment(userdata, profileData)
  }
}
