/*
 * Fills an Intent with a followers title and the profile fragment's loginId, and serves as an
 * (Intent) -> Unit initializer for a launch.
 */
package co.oblatia.android.fragment

import android.content.Intent

import co.oblatia.android.R

class FollowersLaunchInitializer(private val fragment: CommonProfileFragment) : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        // Uses the same two keys as FollowingLaunchInitializer; only the title string differs.
        intent.putExtra("followTitle", fragment.fragmentView.context.resources.getString(R.string.followers_title_text))
        intent.putExtra("login_id", fragment.loginId)
    }
}
