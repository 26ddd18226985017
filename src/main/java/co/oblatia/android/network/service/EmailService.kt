/*
 * Two form-encoded email endpoints: one posts a message under a domain-specific path, the other
 * sends user feedback.
 */
package co.oblatia.android.network.service

import co.oblatia.android.model.EmailResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

interface EmailService {
    /**
     * Each entry of the to list becomes its own repeated to field. Retrofit drops any null field.
     */
    @FormUrlEncoded
    @POST("/v3/{domain}/messages")
    suspend fun sendEmail(
        @Path("domain") host: String,
        @Field("from") from: String?,
        @Field("to") to: ArrayList<String>?,
        @Field("subject") subject: String?,
        @Field("text") body: String?
    ): Response<EmailResponse>

    /**
     * Here the host parameter fills the subject field.
     */
    @FormUrlEncoded
    @POST("feedback/email")
    suspend fun sendFeedBackEmail(
        @Field("from") from: String,
        @Field("subject") host: String,
        @Field("body") body: String?
    ): Response<ResponseBody>


}
