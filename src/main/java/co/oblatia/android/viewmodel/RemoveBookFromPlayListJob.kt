/*
 * Sends the remove-title request through the lazily created repository, then runs
 * removeBookFromPlayListAction on the main dispatcher, since that action sets
 * removeTitleResponse.value.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.repository.BaseRepository

import kotlin.Lazy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlayListOverviewViewModel.removeBookFromPlayListJob(
    repositoryDelegate: Lazy<BaseRepository>,
    listId: Long,
    bookId: Long,
    bookObjId: String
): Unit {
    val response =
        repositoryDelegate.value.apiCallForResponse {
            removeBookResponseCall(listId, bookId)
        }
    withContext(Dispatchers.Main) {
        removeBookFromPlayListAction(response, bookObjId, listId)
    }
}
