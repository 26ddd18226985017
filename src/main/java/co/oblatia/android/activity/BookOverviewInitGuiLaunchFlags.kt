/*
 * Overwrites the intent's flags with NEW_TASK and CLEAR_TOP, dropping any flags it already had.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object BookOverviewInitGuiLaunchFlags : (Intent) -> Unit {
    override fun invoke(it: Intent) {
        it.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
    }
}
