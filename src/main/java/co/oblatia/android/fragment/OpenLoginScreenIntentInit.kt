/*
 * Has an empty body, so the Intent is passed on exactly as given.
 */
package co.oblatia.android.fragment

import android.content.Intent

internal object OpenLoginScreenIntentInit :
    (Intent) -> Unit {
    override fun invoke(intent: Intent) {
    }
}
