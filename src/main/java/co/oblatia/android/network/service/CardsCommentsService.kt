/*
 * Retrofit endpoints for card comments: posting one, listing them for a card, for the current user
 * or for another user, liking and unliking, and deleting. Ids travel as path strings, and each
 * call suspends and returns a raw Response.
 */
package co.oblatia.android.network.service

import co.oblatia.android.model.CardsCommentsModelClass
import co.oblatia.android.model.CommentsModelsClass
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface CardsCommentsService {
    /**
     * Sent form-encoded, so content travels as a body field rather than as JSON.
     */
    @FormUrlEncoded
    @POST("/comments/cards/{card_id}")
    suspend fun createCommentsResponse(
        @Path("card_id") card_id: String,
        @Field("content") content: String
    ): Response<CommentsModelsClass>

    @GET("/comments/cards/{card_id}")
    suspend fun getCommentsListResponse(@Path("card_id") card_id: String): Response<CardsCommentsModelClass>

    @GET("/comments")
    suspend fun getAllCommentsUserResponse(): Response<CardsCommentsModelClass>

    @GET("/comments/users/{login_id}")
    suspend fun getAllCommentsThirdUserResponse(@Path("login_id") login_id: String): Response<CardsCommentsModelClass>

    /**
     * Like and unlike share one path, chosen by PUT or DELETE, and both return unparsed bodies.
     */
    @PUT("/comments/{card_id}/likes")
    suspend fun likeComment(@Path("card_id") card_id: String): Response<ResponseBody>

    @DELETE("/comments/{card_id}/likes")
    suspend fun unLikeComment(@Path("card_id") card_id: String): Response<ResponseBody>

    @DELETE("/comments/{card_id}")
    suspend fun deleteAComment(@Path("card_id") card_id: String): Response<ResponseBody>
}
