/*
 * Declares the Retrofit endpoints for paging a list's books, reading list details, liking,
 * disliking, creating and deleting lists, and adding or removing books. Each call is a suspend
 * function returning Response, so an HTTP error status comes back as an unsuccessful Response for
 * the caller to check, while transport failures still throw.
 */
package co.oblatia.android.network.service

import co.oblatia.android.model.ListResponseModel
import co.oblatia.android.model.PlayListBooksInfoResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import java.util.HashMap

interface PlayListService {

    @GET("/list/books")
    suspend fun getBooksForPlayList(
        @Query("listid") listId: Long,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<PlayListBooksInfoResponse>

    @GET("/list")
    suspend fun getPlayListInfoWithoutLogin(
        @Query("listid") listId: Long
    ): Response<ListResponseModel>

    @GET("/user/list")
    suspend fun getPlayListInfoForLoggedInUser(
        @Query("listid") listId: Long
    ): Response<ListResponseModel>

    /**
     * Like and dislike use the same PUT path and differ only in which query parameter carries the
     * list id.
     */
    @PUT("/user/list")
    suspend fun likePlayList(
        @Query("likelist") likeListId: Long,
    ): Response<ResponseBody>

    @PUT("/user/list")
    suspend fun disLikePlayList(
        @Query("dislikelist") dislikeListId: Long,
    ): Response<ResponseBody>

    /**
     * Shares its GET path with getPlayListInfoForLoggedInUser and differs only in its query
     * parameters.
     */
    @GET("/user/list")
    suspend fun getListForUser(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<ListResponseModel>

    @DELETE("/user/list")
    suspend fun deletePlayList(
        @Query("listid") listId: Long,
    ): Response<ResponseBody>

    @POST("/user/list")
    suspend fun createListByUser(
        @Body requestBody: HashMap<String, String>
    ): Response<ListResponseModel>

    /**
     * This path has no leading slash, as does removeBookFromPlayList, so Retrofit resolves it
     * against the base URL's path rather than the host root; it shares POST on the list path with
     * createListByUser but expects a PlayListBooksInfoResponse.
     */
    @POST("user/list")
    suspend fun addBookToPlayList(
        @Body requestBody: HashMap<String, String>
    ): Response<PlayListBooksInfoResponse>

    @DELETE("user/list")
    suspend fun removeBookFromPlayList(
        @Query("listid") listId: Long,
        @Query("bookid") bookId: Long,
    ): Response<ResponseBody>
}
