/*
 * Sets an intent's flags to exactly clear-top and new-task, overwriting any flags already present.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object InitGuiLaunchFlags : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    }
}
