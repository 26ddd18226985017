package co.oblatia.android.fragment

import android.content.Intent
import co.oblatia.android.R
import co.oblatia.android.helper.putExtraJson
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.PlayListInfoItem

// Intent setup used by LibraryFragment. The keys are the ones the started activities read.

/** SelectedLibSectionActivity lists the library section named by "selected_category". */
internal fun viewAllSelectedSectionIntent(categoryName: String, intent: Intent) {
    intent.putExtra("selected_category", categoryName)
}

/** PlayListViewAllActivity filters the stored lists by "selected_category" when no URL is given. */
internal fun viewAllPlayListIntent(categoryName: String, intent: Intent) {
    intent.putExtra("selected_category", categoryName)
}

// AccountActivity reads no extras: a signed-out user is only sent to log in.
internal fun onBookAddedToLibAccountIntent(intent: Intent) {}

internal fun updateMarkAsFinishedAccountIntent(intent: Intent) {}

internal fun addOrRemoveDownloadsAccountIntent(intent: Intent) {}

internal fun createListAccountIntent(intent: Intent) {}

/** PlayListOverviewActivity reads the list as JSON under "list_name". */
internal fun onListSelectedIntent(playListInfoItem: PlayListInfoItem, intent: Intent) {
    intent.putExtraJson("list_name", playListInfoItem)
}

/** A list made from the library gets no book, so "should_add_to_list" keeps its default false. */
internal fun createListIntent(intent: Intent) {}

/** LikedCardsViewPagerActivity selects the book whose id is in "selected_book_id". */
internal fun likedCardsBookIntent(booksCardItem: BookCardsItem?, intent: Intent) {
    intent.putExtra("selected_book_id", booksCardItem?.bookId ?: 0L)
}

/** SelectedLibSectionActivity shows the suggested books when the category is their section title. */
internal fun LibraryFragment.showSuggestedBooksClick(intent: Intent) {
    intent.putExtra("selected_category", resources.getString(R.string.library_suggestion_books_title))
}
