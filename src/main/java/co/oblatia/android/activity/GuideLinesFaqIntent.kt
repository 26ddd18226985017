/*
 * Sets the "web_url" extra so the launched screen opens the FAQ page.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object GuideLinesFaqIntent : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("web_url", "https://app.example/faq")
    }
}
