/*
 * Overwrites an intent's flags with clear-top and new-task combined, so previously set flags are
 * lost.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object OnBackPressedLaunchFlags : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    }
}
