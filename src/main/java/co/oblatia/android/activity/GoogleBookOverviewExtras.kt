/*
 * Adds the activity's selected book item as GOOGLE_INTENT and the constructor's bookId as
 * GOOGLE_INTENT_ID. The item is read when invoked, while the id is fixed at construction.
 */
package co.oblatia.android.activity

import android.content.Intent

internal class GoogleBookOverviewExtras(
    private val activity: BookOverViewActivity,
    @JvmField val bookId: Long,
) : (Intent) -> Unit {
    override fun invoke(it: Intent) {
        it.apply {
            putExtra("GOOGLE_INTENT",
                activity.selectedBookItemFromIntent)
            putExtra("GOOGLE_INTENT_ID", bookId)
        }
    }
}
