/*
 * Retrofit endpoints for app-level data: paged copy strings, support email addresses and suggested
 * books by category. Paging uses limit and offset query parameters, and two of the calls return
 * unparsed bodies.
 */
package co.oblatia.android.network.service

import co.oblatia.android.model.AppSupportEmails
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface AppService {
    @GET("/copy")
    suspend fun getCopyStrings(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<ResponseBody>

    @GET("/email")
    suspend fun getSupportEmailsList(): Response<AppSupportEmails>

    @GET("/discover")
    suspend fun getSuggestedBooksList(
        @Query("category") category:String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<ResponseBody>
}
