/*
 * Sets web_url on an intent to the privacy policy page address.
 */
package co.oblatia.android.fragment

internal object SignupPrivacyPolicyExtras : (android.content.Intent) -> Unit {
    override fun invoke(intent: android.content.Intent) {
        intent.putExtra("web_url", "https://reader.example/privacypolicy.html")
    }
}
