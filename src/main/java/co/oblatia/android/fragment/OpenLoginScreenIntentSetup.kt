/*
 * Leaves the intent untouched, adding no extras or flags.
 */
package co.oblatia.android.fragment

import android.content.Intent

internal object OpenLoginScreenIntentSetup : Function1<Intent, Unit> {
  override operator fun invoke(intent: Intent) {
  }
}
