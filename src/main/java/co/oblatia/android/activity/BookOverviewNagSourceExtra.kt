/*
 * Sets the intent's extra_source to the literal BookOverview, replacing any earlier value.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object BookOverviewNagSourceExtra : (Intent) -> Unit {
    override fun invoke(it: Intent) {
        it.putExtra("extra_source", "BookOverview")
    }
}
