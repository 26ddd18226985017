/*
 * Sets extra_source to the literal BookOverview, giving the same result as
 * BookOverviewNagSourceExtra.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object BookOverviewSkuRetrySourceExtra : (Intent) -> Unit {
    override fun invoke(it: Intent) {
        it.apply {
            putExtra("extra_source", "BookOverview")
        }
    }
}
