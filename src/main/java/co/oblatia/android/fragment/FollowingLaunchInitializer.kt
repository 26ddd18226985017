/*
 * Fills an Intent with a following title and the profile fragment's loginId, and serves as an
 * (Intent) -> Unit initializer for a launch.
 */
package co.oblatia.android.fragment

import android.content.Intent

import co.oblatia.android.R

class FollowingLaunchInitializer(private val fragment: CommonProfileFragment) : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        intent.putExtra("followTitle", fragment.fragmentView.context.resources.getString(R.string.following))
        intent.putExtra("login_id", fragment.loginId)
    }
}
