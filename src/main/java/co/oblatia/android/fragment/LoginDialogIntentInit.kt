/*
 * Leaves the Intent unchanged: it adds no extras and no flags.
 */
package co.oblatia.android.fragment

import android.content.Intent

internal object LoginDialogIntentInit :
    (Intent) -> Unit {
    override fun invoke(intent: Intent) {
    }
}
