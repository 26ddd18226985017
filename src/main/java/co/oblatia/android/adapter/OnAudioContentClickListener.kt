/*
 * Reports a tapped audio item by its id and list position.
 */
package co.oblatia.android.adapter

interface OnAudioContentClickListener {
    fun onAudioContentSelected(contentId: String, position: Int)
}
