/*
 * Stores the FAQ page's free-trial cancellation anchor under the web_url extra of the given
 * intent.
 */
package co.oblatia.android.fragment

internal object SettingsFreeTrialCancelFaqExtras : (android.content.Intent) -> Unit {
        override fun invoke(intent: android.content.Intent) {
            intent.putExtra("web_url", "https://reader.example/faq#free-trial-cancel")
        }
    }
