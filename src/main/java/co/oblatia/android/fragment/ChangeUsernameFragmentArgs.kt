/*
 * Moves the change-username screen's two optional arguments into and out of a Bundle. toBundle
 * writes each value under its own key, using putParcelable or putSerializable depending on what
 * its model class implements. fromBundle reads the same keys back, so the keys userdata and
 * profileData must match in both methods.
 */
package co.oblatia.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import co.oblatia.android.model.UserProfile
import co.oblatia.android.model.profileDataPref
import java.io.Serializable

data class ChangeUsernameFragmentArgs(
    val userdata: UserProfile? = null,
    val profileData: profileDataPref? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The check is on the class, not the value, so a null userdata is still written as null
        // under its key. If the class implemented neither interface, the key would be skipped.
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
        fun fromBundle(bundle: Bundle): ChangeUsernameFragmentArgs {
            // The class loader is set before any read so the model classes can be found when their
            // values are unpacked.
            bundle.classLoader = ChangeUsernameFragmentArgs::class.java.classLoader
            val userdata: UserProfile?
            if (bundle.containsKey("userdata")) {
                // A missing key gives null. A present key whose class implements neither interface
                // throws UnsupportedOperationException.
                if (!Parcelable::class.java.isAssignableFrom(UserProfile::class.java) && !Serializable::class.java.isAssignableFrom(
                        UserProfile::class.java
                    )
                ) {
                    throw UnsupportedOperationException(
                        "${UserProfile::class.java.name} must implement Parcelable or Serializable or must be an Enum."
                    )
                }

                // A stored null stays null because the cast is to a nullable type. A value of
                // another type throws ClassCastException.
                userdata = bundle["userdata"] as UserProfile?
            } else {
                userdata = null
            }

            val profileData: profileDataPref?
            if (bundle.containsKey("profileData")) {
                if (!Parcelable::class.java.isAssignableFrom(profileDataPref::class.java) && !Serializable::class.java.isAssignableFrom(
                        profileDataPref::class.java
                    )
                ) {
                    throw UnsupportedOperationException(
                        "${profileDataPref::class.java.name} must implement Parcelable or Serializable or must be an Enum."
                    )
                }

                profileData = bundle["profileData"] as profileDataPref?
            } else {
                profileData = null
            }

           return ChangeUsernameFragmentArgs(userdata, profileData)
        }
    }
}
