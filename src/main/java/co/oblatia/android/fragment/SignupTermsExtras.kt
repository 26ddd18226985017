/*
 * Sets the terms of use page address as the intent's web_url extra.
 */
package co.oblatia.android.fragment

internal object SignupTermsExtras : (android.content.Intent) -> Unit {
    override fun invoke(intent: android.content.Intent) {
        intent.putExtra("web_url", "https://reader.example/termsofuse.html")
    }
}
