/*
 * Puts the general FAQ page address into the Intent's web_url extra before launch.
 */
package co.oblatia.android.fragment

import android.content.Intent

//Intent setup used by AccountFragment.openSubscriptionFAQPage
internal object SubscriptionFaqPageLambda : Function1<Intent, Unit> {
  override fun invoke(it: Intent) {
    it.putExtra("web_url", "https://books.example/faq")
  }
}
