/*
 * Sets the isCardCreationFromBookOverView flag to true and adds nothing else.
 */
package co.oblatia.android.fragment

import android.content.Intent

internal object BookResponseDetailIntentInit :
    (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("isCardCreationFromBookOverView", true)
    }
}
