/*
 * Copies the selected book item's book id, object id, title and author name onto an intent as
 * extras.
 */
package co.oblatia.android.activity

import android.content.Intent

internal class AddToPlayListBookExtras(
    private val activity: BookOverViewActivity,
) : (Intent) -> Unit {
    override fun invoke(it: Intent) {
        it.apply {
            // Each extra reads the activity's current selected item when invoked, not when this
            // object is built.
            putExtra("extra_book_id",
                activity.selectedBookItemFromIntent.bookId)
            putExtra("object_id",
                activity.selectedBookItemFromIntent.objectId)
            putExtra("title", activity.selectedBookItemFromIntent.title)
            putExtra("author",
                activity.selectedBookItemFromIntent.authorName)
        }
    }
}
