/*
 * Copies the tab number held in a shared IntRef into the fragment_id extra. It then sets the
 * new-task flag, replacing any flags already set.
 */
package co.oblatia.android.fragment

import android.content.Intent
import kotlin.jvm.internal.Ref

//Intent setup used by AccountFragment.processResponse
internal class ProcessResponseTabLambda(
  private val whichTabToShow: Ref.IntRef
) : Function1<Intent, Unit> {
  override fun invoke(it: Intent) {
    // The value is read when the lambda is invoked, not when it is built, so later updates to the
    // ref are picked up.
    it.putExtra("fragment_id", whichTabToShow.element)
    it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
  }
}
