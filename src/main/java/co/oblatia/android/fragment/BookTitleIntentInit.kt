/*
 * Gives the Intent the fixed title Cards and makes it start a new task with CLEAR_TOP.
 */
package co.oblatia.android.fragment

import android.content.Intent

internal object BookTitleIntentInit :
    (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("title", "Cards")
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
}
