/*
 * Puts the whole profile list, the entry at position, that entry's login id and the index itself
 * into an Intent passed to invoke.
 */
package co.oblatia.android.fragment

import android.content.Intent
import co.oblatia.android.helper.toArrayList
import co.oblatia.android.model.UserProfileResult

class ProfileDetailIntentSetup(val profileData : List<UserProfileResult>, val position: Int): (Intent) -> Unit {
    override fun invoke(launchActivity: Intent) {
        launchActivity.apply {
            putExtra("profilesList", profileData.toArrayList())
            // position must be a valid index into profileData, or this access throws.
            putExtra("profileData", profileData[position])// single user data
            putExtra("profileLoginId", profileData[position].userprofile.login_id)// single user login_id
            putExtra("position", position)
        }
    }
}
