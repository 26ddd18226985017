/*
 * Puts the profile's login id into the Intent and sets isFromCardStack to true for the receiving
 * screen.
 */
package co.oblatia.android.fragment

import android.content.Intent
import co.oblatia.android.model.Profile

internal class ProfileIntentExtrasInit(
  private val profile: Profile,
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("profileLoginId", profile.loginId)
        intent.putExtra("isFromCardStack", true)
    }
}
