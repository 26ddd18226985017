/*
 * An intent function that leaves the given intent unchanged, adding no extras or flags.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object OnMenuItemClickLaunch1 : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        // No extras
    }
}
