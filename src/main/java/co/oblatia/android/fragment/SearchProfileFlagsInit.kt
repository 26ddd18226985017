/*
 * Asks for fragment id 4 and reuses an existing target activity, clearing the ones above it.
 */
package co.oblatia.android.fragment

import android.content.Intent

internal object SearchProfileFlagsInit :
    (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("fragment_id", 4)
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
}
