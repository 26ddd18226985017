/*
 * Passes the profile's login id and isFromCardStack=true as extras, leaving the intent's flags
 * unchanged.
 */
package co.oblatia.android.fragment

import android.content.Intent
import co.oblatia.android.model.Profile

internal class CardProfileLoginIntentSetup(private val profile: Profile) :
    Function1<Intent, Unit> {
  override operator fun invoke(intent: Intent) {
    intent.putExtra("profileLoginId", profile.loginId)
    intent.putExtra("isFromCardStack", true)
  }
}
