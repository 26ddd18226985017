/*
 * Passes the whole profile list, the selected entry and its index, so the receiver can show one
 * profile and move through the rest.
 */
package co.oblatia.android.fragment

import android.content.Intent
import co.oblatia.android.helper.toArrayList
import co.oblatia.android.model.UserProfileResult

internal class SearchProfileListIntentSetup(
  private val profileData: List<UserProfileResult>,
  private val position: Int
) : Function1<Intent, Unit> {
  override operator fun invoke(intent: Intent) {
    intent.putExtra("profilesList", profileData.toArrayList())
    // position must be a valid index into profileData; with 3 items, position 3 throws.
    intent.putExtra("profileData", profileData[position])
    intent.putExtra("position", position)
  }
}
