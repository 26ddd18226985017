/*
 * Copies a category's name and URL into an Intent as two string extras.
 */
package co.oblatia.android.fragment

import android.content.Intent

private class CategoryIntentExtras(
    private val categoryName: String,
    private val categoryUrl: String
) : Function1<Intent, kotlin.Unit> {
    /**
     * Writes both extras into the given intent itself and replaces any earlier values under these
     * keys.
     */
    override fun invoke(intent: Intent) {
        intent.putExtra("selected_category", categoryName)
        intent.putExtra("selected_category_url", categoryUrl)
    }
}
