/*
 * Retrofit endpoints for the account and book library: fetching account and book details, adding
 * or removing books, reading cards, marking a book recent and syncing library changes in bulk.
 * Each call suspends and returns a raw Response, so callers check success themselves.
 */
package co.oblatia.android.network.service

import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.model.BooksGoogleItem
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.UserAccount
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface BookService {
    @GET("/user")
    suspend fun getUserInfo(): Response<UserAccount>

    @GET("  /book/{object_id}")
    suspend fun getBookContents(@Path("object_id") objectId: String): Response<BooksItem>

    @GET("/book/{object_id}")
    suspend fun getGoogleBookContents(@Path("object_id") objectId: String): Response<BooksGoogleItem>

    /**
     * Adding and removing both use GET /user with a different query parameter and return the
     * updated account.
     */
    @GET("/user")
    suspend fun addBook(@Query("addbook") book_id: Long): Response<UserAccount>

    @GET("/user")
    suspend fun removeBook(@Query("removebook") book_id: Long): Response<UserAccount>

    @GET("/user/cards")
    suspend fun getUserCardsInfo(): Response<BookCardsResponse>

    @PUT("user/recent/{bookid}")
    suspend fun updateRecentlyReadBook(@Path("bookid") bookId: Long): Response<BooksItem>

    /**
     * The body is a list of maps from string keys to ordered, duplicate-free sets of book ids.
     */
    @POST("/user/sync/library")
    suspend fun syncUserLibraryBooks(@Body additionalAndRemovedBooksId: ArrayList<HashMap<String, LinkedHashSet<Long>>>): Response<UserAccount>
}
