/*
 * Fills an intent with the extras BookCardsViewActivity copies into its fragment arguments, all
 * taken from the overview activity's selected book item, plus a book overview source marker.
 */
package co.oblatia.android.activity

import android.content.Intent
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.utils.AppConstants

internal class BookCardsViewIntentSetup(
    private val activity: BookOverViewActivity,
) : (Intent) -> Unit {
    override fun invoke(it: Intent) {
        it.apply {
            // Looked up in user account prefs by the book's object id.
            putExtra("last_viewed_card_id",
                UserAccountPrefsHelper.getInstance(activity.context)
                        .getLastViewedCardId(activity.selectedBookItemFromIntent.objectId))
            putExtra("cards_count",
                activity.selectedBookItemFromIntent.bookCardsCount)
            putExtra("selected_book_id",
                activity.selectedBookItemFromIntent.bookId)
            putExtra("object_id",
                activity.selectedBookItemFromIntent.objectId)
            putExtra("category",
                activity.selectedBookItemFromIntent.categoryName)
            putExtra("summary",
                activity.selectedBookItemFromIntent.summaryType)
            putExtra("extra_source", AppConstants.FROM_BOOK_OVERVIEW)
            // If the target screen is already in the task, the screens above it are cleared and
            // that instance gets this intent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
    }
}
