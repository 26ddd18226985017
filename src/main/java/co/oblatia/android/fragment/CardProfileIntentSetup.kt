/*
 * Asks for fragment 4 and starts the target as the root of a fresh task, because the task is
 * cleared first.
 */
package co.oblatia.android.fragment

import android.content.Intent

internal object CardProfileIntentSetup : Function1<Intent, Unit> {
  override operator fun invoke(intent: Intent) {
    intent.putExtra("fragment_id", 4)
    // setFlags drops any earlier flags, and the two addFlags calls then OR theirs in.
    intent.setFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
    )
    intent.addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TASK
    )
    intent.addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP
    )
  }
}
