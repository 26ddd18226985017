/*
 * Reports a tapped content item by its id.
 */
package co.oblatia.android.adapter

interface OnContentClickListener {
    fun onContentSelected(contentId: String)
}
