/*
 * Asks for fragment 1 and reuses an existing top instance via CLEAR_TOP and SINGLE_TOP.
 */
package co.oblatia.android.fragment

import android.content.Intent

internal object CardShareIntentSetup : Function1<Intent, Unit> {
  override operator fun invoke(intent: Intent) {
    intent.putExtra("fragment_id", 1)
    intent.setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP
    )
  }
}
