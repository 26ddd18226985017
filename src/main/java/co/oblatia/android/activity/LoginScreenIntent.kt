/*
 * Sets the fragment_id extra, the same key LoaderActivity uses, to 4.
 */
package co.oblatia.android.activity

import android.content.Intent

object LoginScreenIntent : (Intent) -> Unit {
    override fun invoke(it: Intent) {
        it.putExtra("fragment_id", 4)
    }
}
