/*
 * Passes the whole search result list, the chosen result and its index to the next screen.
 */
package co.oblatia.android.fragment

import android.content.Intent
import co.oblatia.android.helper.toArrayList
import co.oblatia.android.model.UserProfileResult

internal class SearchProfileExtrasInit(
  private val profileData: List<UserProfileResult>,
  private val position: Int,
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("profilesList", profileData.toArrayList())
        // position must lie inside the list, or this lookup throws IndexOutOfBoundsException.
        intent.putExtra("profileData", profileData[position])
        intent.putExtra("position", position)
    }
}
