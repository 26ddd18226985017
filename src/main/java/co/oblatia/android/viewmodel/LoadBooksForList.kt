/*
 * Fetches one page of books for a list and publishes it to listSpecificBooksResponse on the main
 * thread. A load-more request starts a separate IO job, so the call returns before that page
 * arrives. A first load runs the list refresh and the book fetch concurrently and waits for both.
 */
package co.oblatia.android.viewmodel

import androidx.lifecycle.viewModelScope
import co.oblatia.android.network.IRNetworkResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun PlayListOverviewViewModel.loadBooksForList(
    isFromLoadMore: Boolean,
    listId: Long,
    limit: Int,
    offset: Int
): Unit = coroutineScope {
    // Loading more pages only fetches the books; a first load also refreshes the list data.
    if (isFromLoadMore) {
        viewModelScope.launch(Dispatchers.IO) {
            val response = repository.getBooksForPlayList(listId, limit, offset)
            withContext(Dispatchers.Main) {
                listSpecificBooksResponse.value = response
            }
        }
    } else {
        val listResponseAsync = async {
            getUpdatedDataForList(listId)
        }
        val booksForListResponseAsync =
            async {
                repository.getBooksForPlayList(listId, limit, offset)
            }
        // awaitAll keeps the argument order, so index 0 holds the list result and index 1 the
        // books result.
        val deferredResponses = awaitAll(listResponseAsync, booksForListResponseAsync)
        val listResponse = deferredResponses[0]
        val booksForListResponse = deferredResponses[1]

        withContext(Dispatchers.Main) {
            // The safe cast yields null if the books result is not an IRNetworkResult.
            listSpecificBooksResponse.value =
                booksForListResponse as? IRNetworkResult
        }
    }
}
