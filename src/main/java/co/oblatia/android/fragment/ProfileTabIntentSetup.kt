/*
 * Sets fragment_id 4 on an Intent, with flags that reuse an existing activity and clear any above
 * it.
 */
package co.oblatia.android.fragment

import android.content.Intent

object ProfileTabIntentSetup : (Intent) -> Unit {
    override fun invoke(launchActivity: Intent) {
        launchActivity.apply {
            putExtra("fragment_id", 4)
            setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }

}
