/*
 * Handles the result of adding a book to a list. On success, it logs an add event with the book,
 * the list and the current account's username. It then publishes the response to
 * addTitleToListResponse whether or not the add succeeded.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.network.IRNetworkResult

fun PlayListOverviewViewModel.onAddBookToPlayListResult(
    response: IRNetworkResult,
    bookTitle: String,
    bookAuthorName: String,
    listName: String,
    listOwnerName: String
) {
    if (response is IRNetworkResult.Success) {
        AnalyticsUtils.logTitleAddOrRemoveEvent(
            getApplication(),
            true,
            bookTitle,
            bookAuthorName,
            listName,
            listOwnerName,
            UserAccountPrefsHelper.getInstance(getApplication()).userAccount?.run {
                username
            } ?: ""
        )
    }
    addTitleToListResponse.value = response
}
