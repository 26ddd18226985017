/*
 * Puts an empty title and the account let-us-know source constant of the feedback activity into
 * the Intent before launch.
 */
package co.oblatia.android.fragment

import android.content.Intent
import co.oblatia.android.activity.CannotFindBookFeedbackActivity

//Intent setup used by AccountFragment.setOnClickListeners
internal object LetUsKnowExtraLambda : Function1<Intent, Unit> {
  override fun invoke(it: Intent) {
    it.putExtra("title", "")
    it.putExtra("extra_source", CannotFindBookFeedbackActivity.ACCOUNT_LET_US_KNOW)
  }
}
