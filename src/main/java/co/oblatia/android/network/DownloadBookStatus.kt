/*
 * Tracks one book download: its object id, progress, the coroutine Job running it and the book
 * item.
 */
package co.oblatia.android.network

import co.oblatia.android.model.BooksItem
import kotlinx.coroutines.Job

data class DownloadBookStatus(
        var bookObjId: String = "",
        var progress: Int? = 0,
        var job: Job? = null,
        var booksItem: BooksItem?
)
