/*
 * Puts "fragment_id" = 1 into the intent for the receiving screen.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object OnBackPressedIntent : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("fragment_id", 1)
    }
}
