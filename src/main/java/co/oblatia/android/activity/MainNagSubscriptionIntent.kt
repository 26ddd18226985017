/*
 * Marks the launched intent with "extra_source" set to "PlayList" for the receiving screen.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object MainNagSubscriptionIntent : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("extra_source", "PlayList")
    }
}
