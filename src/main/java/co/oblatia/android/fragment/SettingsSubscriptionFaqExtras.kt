/*
 * Points an intent at the general FAQ page through the web_url extra.
 */
package co.oblatia.android.fragment

internal object SettingsSubscriptionFaqExtras : (android.content.Intent) -> Unit {
        override fun invoke(intent: android.content.Intent) {
            intent.putExtra("web_url", "https://reader.example/faq")
        }
    }
