/*
 * Asks playListService to remove one book from one list and returns the raw Retrofit response
 * unchecked.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.service.IRServiceProvider

import okhttp3.ResponseBody

import retrofit2.Response

suspend fun removeBookResponseCall(listId: Long, bookId: Long): Response<ResponseBody> {
    return IRServiceProvider.playListService.removeBookFromPlayList(listId, bookId)
}
