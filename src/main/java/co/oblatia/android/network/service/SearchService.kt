/*
 * Declares the Retrofit endpoints for general and list-scoped searches, trending books, book-card
 * search, profile search and the recently read list, each a suspend call returning Response for
 * the caller to check.
 */
package co.oblatia.android.network.service

import co.oblatia.android.model.ProfileSearch
import co.oblatia.android.model.SearchBooks
import co.oblatia.android.model.SearchResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface SearchService {

    @GET("/search")
    suspend fun getSearchQueryResults(
        @Query("query") query: String
    ): Response<SearchResponse>

    /**
     * Same endpoint as getSearchQueryResults, with an added source parameter.
     */
    @GET("/search")
    suspend fun getSearchQueryResultsForList(
        @Query("query") query: String,
        @Query("source") source: String,
    ): Response<SearchResponse>

    @GET("/trending/books")
    suspend fun getTrendingBooks(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("source") source: String
    ): Response<SearchResponse>

    /**
     * This endpoint and the profile search send the text as q, whereas /search sends it as query.
     */
    @GET("/cards/books/search")
    suspend fun performSearchForBooks(
        @Query("q") query: String,
    ): Response<SearchBooks>

    @GET("/user/recent")
    suspend fun getRecentlyReadBooks(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<SearchResponse>

    @GET("/user/search")
    suspend fun getSearchQueryResultsForProfile(
        @Query("q") query: String
    ): Response<ProfileSearch>
}
