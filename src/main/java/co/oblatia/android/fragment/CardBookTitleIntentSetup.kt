package co.oblatia.android.fragment

import android.content.Intent

/**
 * Adds a fixed "Cards" title and opens in a new task, clearing activities above the target.
 */
internal object CardBookTitleIntentSetup : Function1<Intent, Unit> {
  override operator fun invoke(intent: Intent) {
    intent.putExtra("title", "Cards")
    intent.setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_NEW_TASK
    )
  }
}
