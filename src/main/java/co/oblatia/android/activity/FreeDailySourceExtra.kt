/*
 * Adds an extra_source string extra set to FreeDaily to the given intent.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object FreeDailySourceExtra : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("extra_source", "FreeDaily")
    }
}
