/*
 * Adds the boolean extra isCardCreationFromBookOverView, set to true, to the given intent.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object CardCreationFromOverviewExtra : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.apply {
            putExtra("isCardCreationFromBookOverView", true)
        }
    }
}
