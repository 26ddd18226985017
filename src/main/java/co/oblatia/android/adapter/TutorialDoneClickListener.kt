/*
 * Callback raised when the tutorial's done button is tapped.
 */
package co.oblatia.android.adapter

interface TutorialDoneClickListener {
    fun onDoneClicked()
}
