/*
 * Retrofit endpoints for the discover home page and book listings, all paged by offset and limit.
 * Books can be listed by category id, by author id or through a full URL the caller supplies.
 */
package co.oblatia.android.network.service

import co.oblatia.android.model.DiscoverResponse
import co.oblatia.android.model.DiscoverScreenResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface DiscoverService {

    @GET("/discover/home")
    suspend fun getDiscoverPage(@Query("limit") limit: Int, @Query("offset") offset: Int): Response<DiscoverScreenResponse>

    @GET("/books")
    suspend fun getCategoryData(@Query("category_id") id: Int,
                                @Query("offset") offset: Int,
                                @Query("limit") limit: Int): Response<DiscoverResponse>

    @GET("/books")
    suspend fun getAuthorsData(
        @Query("author_id") id: Int,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Response<DiscoverResponse>

    @GET
    suspend fun getCategoryDataUsingUrl(
        @Url url:String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Response<DiscoverResponse>

}
