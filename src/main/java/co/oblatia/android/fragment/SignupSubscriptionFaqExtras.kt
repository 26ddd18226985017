/*
 * Adds the general FAQ address to an intent as its web_url extra.
 */
package co.oblatia.android.fragment

internal object SignupSubscriptionFaqExtras : (android.content.Intent) -> Unit {
    override fun invoke(intent: android.content.Intent) {
        intent.putExtra("web_url", "https://reader.example/faq")
    }
}
