/*
 * A no-op intent callback: invoking it leaves the intent unchanged.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object BookOverviewLoginEmptyIntent : (Intent) -> Unit {
    override fun invoke(it: Intent) {
        it.apply {
        }
    }
}
