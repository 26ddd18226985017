/*
 * Supplies an Intent setup callback whose invoke adds no extras.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object MoveAddToListIntent : (Intent) -> Unit {
    override fun invoke(intent: Intent) {

    }
}
