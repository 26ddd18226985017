/*
 * Puts the FAQ free-trial cancellation page into the web_url extra, which IRWebViewActivity reads
 * and loads.
 */
package co.oblatia.android.activity

import android.content.Intent

object FaqIntentSetup : (Intent) -> Unit {
    override fun invoke(it: Intent) {
        it.putExtra("web_url", "https://app.example/faq#free-trial-cancel")
    }
}
