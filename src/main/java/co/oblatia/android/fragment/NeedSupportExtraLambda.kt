/*
 * Marks the Intent with the feedback activity's need-support source constant under extra_source.
 * Unlike the let-us-know setup, it sets no title.
 */
package co.oblatia.android.fragment

import android.content.Intent
import co.oblatia.android.activity.CannotFindBookFeedbackActivity

//Intent setup used by AccountFragment.setOnClickListeners
internal object NeedSupportExtraLambda : Function1<Intent, Unit> {
  override fun invoke(it: Intent) {
    it.putExtra("extra_source", CannotFindBookFeedbackActivity.NEED_SUPPORT)
  }
}
