/*
 * Carries two optional navigation arguments, a UserProfile and a profileDataPref, into and out of
 * an Android Bundle under the keys "userdata" and "profileData". toBundle picks putParcelable or
 * putSerializable from the interface the declared class implements, and fromBundle reads each key
 * back. The key strings must stay the same in both methods. A missing key gives null rather than
 * an error.
 */
package co.oblatia.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import co.oblatia.android.model.UserProfile
import co.oblatia.android.model.profileDataPref
import java.io.Serializable

data class UserNameValidatingFragmentArgs(
  val userdata: UserProfile? = null,
  val profileData: profileDataPref? = null
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // The check is made on the declared class, not on the value. A null userdata is therefore
    // still written under its key, and fromBundle later finds the key and reads back null.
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

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): UserNameValidatingFragmentArgs {
      // Setting the class loader lets the Bundle unparcel the app's own model classes when get is
      // called.
      bundle.setClassLoader(UserNameValidatingFragmentArgs::class.java.classLoader)
      val __userdata : UserProfile?
      if (bundle.containsKey("userdata")) {
        if (Parcelable::class.java.isAssignableFrom(UserProfile::class.java) ||
            Serializable::class.java.isAssignableFrom(UserProfile::class.java)) {
          // If a stored value is of another type, this cast throws ClassCastException.
          __userdata = bundle.get("userdata") as UserProfile?
        } else {
          throw UnsupportedOperationException(UserProfile::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        __userdata = null
      }
      val __profileData : profileDataPref?
      if (bundle.containsKey("profileData")) {
        if (Parcelable::class.java.isAssignableFrom(profileDataPref::class.java) ||
            Serializable::class.java.isAssignableFrom(profileDataPref::class.java)) {
          __profileData = bundle.get("profileData") as profileDataPref?
        } else {
          throw UnsupportedOperationException(profileDataPref::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        __profileData = null
      }
      return UserNameValidatingFragmentArgs(__userdata, __profileData)
    }
  }
}
