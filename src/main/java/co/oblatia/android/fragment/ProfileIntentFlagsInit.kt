/*
 * Asks for fragment id 4 and builds the flags NEW_TASK, CLEAR_TASK and CLEAR_TOP one at a time.
 */
package co.oblatia.android.fragment

import android.content.Intent

internal object ProfileIntentFlagsInit :
    (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("fragment_id", 4)
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK
        // Each step ORs onto the previous value. CLEAR_TASK only takes effect together with
        // NEW_TASK.
        intent.flags = intent.flags or
            Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.flags = intent.flags or
            Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
}
