/*
 * Builds the navigation request from the user bio screen to the user name validating screen. The
 * outer constructor and the action class are both private, so the companion factory is the only
 * way to get one. The navigation component calls getActionId to pick the destination and
 * getArguments to build its Bundle. The keys and put rules mirror UserBioFragmentArgs.toBundle, so
 * fromBundle on the receiving side can read them back.
 */
package co.oblatia.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import co.oblatia.android.R
import co.oblatia.android.model.UserProfile
import co.oblatia.android.model.profileDataPref
import java.io.Serializable

class UserBioFragmentDirections private constructor() {
    /**
     * As a data class it compares by value, so two requests with equal profile values are equal.
     */
    private data class ActionUserBioFragmentToUserNameValidatingFragment(
        val userdata: UserProfile? = null,
        val profileData: profileDataPref? = null
    ) : NavDirections {
        override fun getActionId(): Int =
            R.id.action_userBioFragment_to_userNameValidatingFragment

        @Suppress("CAST_NEVER_SUCCEEDS")
        override fun getArguments(): Bundle
            {
                val result = Bundle()
                // This uses the same type-based choice as UserBioFragmentArgs.toBundle. A null
                // value is still written under its key.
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

    companion object {
        /**
         * Both parameters default to null. A call with no arguments still yields a Bundle holding
         * both keys with null values, as long as each type implements Parcelable or Serializable.
         */
        fun actionUserBioFragmentToUserNameValidatingFragment(
            userdata: UserProfile? = null,
            profileData: profileDataPref? = null
        ): NavDirections =
                ActionUserBioFragmentToUserNameValidatingFragment(userdata, profileData)
    }
}
