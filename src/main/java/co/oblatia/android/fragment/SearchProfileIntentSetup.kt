/*
 * Asks for fragment 4 and reuses an existing instance of the target through CLEAR_TOP and
 * SINGLE_TOP.
 */
package co.oblatia.android.fragment

import android.content.Intent

internal object SearchProfileIntentSetup : Function1<Intent, Unit> {
  override operator fun invoke(intent: Intent) {
    intent.putExtra("fragment_id", 4)
    intent.setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    )
  }
}
