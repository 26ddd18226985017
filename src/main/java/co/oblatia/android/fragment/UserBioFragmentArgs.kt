/*
 * Moves two optional values, a user profile and profile preference data, between a Bundle and a
 * typed argument object. toBundle writes each value under a fixed key, and fromBundle reads the
 * same keys back. The key strings must therefore match in both methods and in
 * UserBioFragmentDirections. A key that is absent comes back as null.
 */
package co.oblatia.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import co.oblatia.android.model.UserProfile
import co.oblatia.android.model.profileDataPref
import java.io.Serializable

data class UserBioFragmentArgs(
    val userdata: UserProfile? = null,
    val profileData: profileDataPref? = null
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // The check is on the declared class, not on the value, so a null userdata is still stored
        // under its key as a null entry. If the type is neither Parcelable nor Serializable, the
        // key is not written at all.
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
        fun fromBundle(bundle: Bundle): UserBioFragmentArgs {
            // Setting the class loader before any read lets the Bundle resolve the app's model
            // classes when it unpacks them.
            bundle.classLoader = UserBioFragmentArgs::class.java.classLoader
            val __userdata : UserProfile?
            if (bundle.containsKey("userdata")) {
                if (Parcelable::class.java.isAssignableFrom(UserProfile::class.java) ||
                        Serializable::class.java.isAssignableFrom(UserProfile::class.java)) {
                    // bundle.get returns whatever was stored, so this cast throws
                    // ClassCastException if the key holds some other type.
                    __userdata = bundle.get("userdata") as UserProfile?
                } else {
                    // This is reached only when the key is present but the declared type
                    // implements neither interface.
                    throw UnsupportedOperationException(UserProfile::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                // An absent key gives null, matching the constructor default, so an empty Bundle
                // yields UserBioFragmentArgs(null, null).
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
            return UserBioFragmentArgs(__userdata, __profileData)
        }
    }
}
