/*
 * Calls the book service, not the user account service, to update one book as recently read,
 * returning a BooksItem.
 */
package co.oblatia.android.repository

import co.oblatia.android.model.BooksItem
import co.oblatia.android.network.service.IRServiceProvider
import retrofit2.Response

suspend fun updateRecentlyReadBook(bookId: Long): Response<BooksItem> {
    return IRServiceProvider.bookService.updateRecentlyReadBook(bookId)
}
