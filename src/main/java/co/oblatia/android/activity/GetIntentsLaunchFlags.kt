/*
 * Replaces all of an intent's flags with clear-top plus new-task, dropping any set earlier.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object GetIntentsLaunchFlags : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    }
}
