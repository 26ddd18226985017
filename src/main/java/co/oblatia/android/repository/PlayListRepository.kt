/*
 * Wraps playlist and book endpoints of IRServiceProvider as suspend calls run through the
 * BaseRepository helpers. Most methods go through apiCall and return an IRNetworkResult. Like,
 * dislike and delete go through apiCallForResponse and hand back the nullable raw Response. Create
 * and add calls send their arguments as string maps. The repository holds no state of its own;
 * only getBookData reads the session's network flag and the user's download store to choose a
 * source.
 */
package co.oblatia.android.repository

import android.app.Application
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.network.service.IRServiceProvider
import okhttp3.ResponseBody
import retrofit2.Response

class PlayListRepository : BaseRepository() {
    suspend fun createListWithName(name: String): IRNetworkResult {
        // The value is sent under the key "name" as given; nothing here checks it for blank input.
        val param = HashMap<String, String>()
        param["name"] = name
        return apiCall {
            IRServiceProvider.playListService.createListByUser(param)
        }

    }
    suspend fun addBookToPlayList(bookId:Long, listId: Long): IRNetworkResult {
        val param = HashMap<String, String>()
        // Both ids are sent as decimal strings, e.g. listId 42 becomes "42".
        param["list_id"] = listId.toString()
        param["book_id"] = bookId.toString()
        return apiCall {
            IRServiceProvider.playListService.addBookToPlayList(param)
        }

    }
    /**
     * limit and offset pass straight through; nothing here checks that they are non-negative.
     */
    suspend fun getBooksForPlayList(listId:Long,limit:Int,offset:Int):IRNetworkResult{
    return  apiCall {
            IRServiceProvider.playListService.getBooksForPlayList(listId,limit,offset)
        }

    }

    /**
     * Callers get the nullable Response itself and must check its status themselves.
     */
    suspend fun likePlayList(listId: Long): Response<ResponseBody>? {
        return apiCallForResponse {
            IRServiceProvider.playListService.likePlayList(listId)
        }
    }

    suspend fun disLikePlayList(listId: Long): Response<ResponseBody>? {
        return apiCallForResponse {
            IRServiceProvider.playListService.disLikePlayList(listId)
        }
    }

    suspend fun removePlayList(listId:Long):Response<ResponseBody>?{
        return  apiCallForResponse {
            IRServiceProvider.playListService.deletePlayList(listId)
        }

    }

    suspend fun getSpecifiedListInfoForLoggedInUser(listId: Long): IRNetworkResult {

        return apiCall {
            IRServiceProvider.playListService.getPlayListInfoForLoggedInUser(listId)
        }


    }


    /**
     * Mirrors the logged-in variant but calls a different service method; the caller decides which
     * one applies.
     */
    suspend fun getListInfoWithoutLogin(listId: Long): IRNetworkResult {

        return apiCall {
            IRServiceProvider.playListService.getPlayListInfoWithoutLogin(listId)
        }


    }


    suspend fun getUserSpecificLists(limit:Int,offset:Int): IRNetworkResult {

        return apiCall {
            IRServiceProvider.playListService.getListForUser(limit,offset)
        }


    }


    // When offline and the book is downloaded, serve the stored copy instead of fetching it
    suspend fun getBookData(application: Application,bookObjId: String): IRNetworkResult {
        return apiCall {
            // A null network value counts as offline, so a downloaded book is served while
            // connectivity is still unknown.
            if (!(SessionManagerHelper.getInstance().networkLiveData.value ?: false) && UserAccountPrefsHelper.getInstance(application).isBookInDownloads(bookObjId)) {
                // The stored book is wrapped in a 200 success response so apiCall treats it like a
                // server reply.
                Response.success(
                    200,
                    UserAccountPrefsHelper.getInstance(application).getDownloadedBook(bookObjId))
            } else {
                IRServiceProvider.bookService.getBookContents(bookObjId)
            }
        }
    }



}
