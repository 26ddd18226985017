/*
 * Declares the Retrofit endpoints for the user's account: sign-up, login and logout, social
 * sign-in and Facebook linking, profile and username handling, push token, purchase validation,
 * notifications, experiments, reading progress, stats and follow lists. Each method is a suspend
 * call returning Response, so callers check success and the body themselves. Several methods share
 * one path and verb, such as four POSTs to /session, and differ only in the fields or body they
 * send.
 */
package co.oblatia.android.network.service

import co.oblatia.android.CardCreation.Model.StatsResponseModel
import co.oblatia.android.model.BookProgressRequestModel
import co.oblatia.android.model.ExperimentRequestModel
import co.oblatia.android.model.ExperimentsResponse
import co.oblatia.android.model.GoogleSignInReqModel
import co.oblatia.android.model.LibraryBookProgressModel
import co.oblatia.android.model.LibraryListProgressModel
import co.oblatia.android.model.ListProgressRequestModel
import co.oblatia.android.model.ProfileSearch
import co.oblatia.android.model.PurchaseValidationResponse
import co.oblatia.android.model.Suggestions
import co.oblatia.android.model.UserAccount
import co.oblatia.android.model.UserProfileMain
import co.oblatia.android.model.UsernameValidation
import co.oblatia.android.profilecreation.models.NotificationResponseModel
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.HashMap

interface UserAccountService {

    @GET("/user")
    suspend fun getUser(
    ): Response<UserAccount>

    @FormUrlEncoded
    @POST("/session")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    suspend fun createAccount(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("firstname") firstName: String,
        @Field("lastname") lastName: String,
    ): Response<UserAccount>

    /**
     * Posts to the same /session path as createAccount but sends username instead of email and no
     * names.
     */
    @FormUrlEncoded
    @POST("/session")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String,
    ): Response<UserAccount>

    @DELETE("/session")
    suspend fun logout(
    ): Response<ResponseBody>

    /*Google auth*/
    @POST("/session")
    suspend fun signInWithGoogle(
        @Body requestBody: GoogleSignInReqModel
    ): Response<UserAccount>

    @FormUrlEncoded
    @POST("/session")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    suspend fun createFaceBookLoginAccount(
        @Field("email") email: String,
        @Field("facebook_expiration") facebookExpiration: Long?,
        @Field("facebook_id") facebookId: String,
        @Field("facebook_token") facebookToken: String,
        @Field("firstname") firstName: String,
        @Field("lastname") lastName: String
    ): Response<UserAccount>

    /**
     * Unlike Facebook sign-in, linking sends the Facebook id and token as URL query parameters on
     * /facebook.
     */
    @POST("/facebook")
    suspend fun linkFBAccount(
        @Query("facebook_id") facebookId: String,
        @Query("facebook_token") facebookToken: String
    ): Response<ResponseBody>

    @DELETE("/facebook")
    suspend fun unlinkFBAccount(
        @Query("facebook_id") facebookId: String
    ): Response<ResponseBody>

    /**
     * The map's values may be of any type; how they are written depends on the converter
     * configured for the client.
     */
    @POST("/user/profile")
    suspend fun sendProfileData(@Body requestBody: HashMap<String, Any>): Response<UserProfileMain>

    @FormUrlEncoded
    @POST("/resetpassword")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    suspend fun resetPassword(
        @Field("username") userName: String
    ): Response<ResponseBody>

    @PUT("/user/notifications/fcm")
    suspend fun sendFcmToken(
        @Body requestBody: HashMap<String, String>
    ): Response<ResponseBody>

    /**
     * POST on /user returns a UserAccount; getUser and deleteUser use GET and DELETE on the same
     * path.
     */
    @POST("/user")
    suspend fun sendUniqueIdForUser(
        @Body requestBody: HashMap<String, String>
    ): Response<UserAccount>

    @DELETE("/user")
    suspend fun deleteUser(
    ): Response<ResponseBody>

    /**
     * Subscriptions and one-time products are validated at separate paths but share the request
     * map type and the PurchaseValidationResponse result.
     */
    @POST("/androidsubscription")
    suspend fun validatePurchasedSubscription(
        @Body requestBody: HashMap<String, String>
    ): Response<PurchaseValidationResponse>

    @POST("/androidpurchaseproduct")
    suspend fun validatePurchasedInAppProduct(
        @Body requestBody: HashMap<String, String>
    ): Response<PurchaseValidationResponse>

    /**
     * Takes offset before limit, the reverse of the other paged calls in these interfaces, so
     * positional callers must pass them in this order.
     */
    @GET("/user/notifications")
    suspend fun getUserNotifications(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Response<NotificationResponseModel>

    @GET("/user/handle")
    suspend fun checkUserName(
        @Query("query") query: String
    ): Response<UsernameValidation>

    @GET("/user/handle/suggestions")
    suspend fun getUserNameSuggestions(
        @Query("firstname") firstName: String?,
        @Query("lastname") lastName: String?
    ): Response<Suggestions>

    /**
     * Retrofit URL-encodes loginId into the path, whereas getUserProfile uses the fixed
     * /user/profile path with no id.
     */
    @GET("/user/{login_id}/profile")
    suspend fun getThirdPartyProfile(
        @Path("login_id") loginId: Long
    ): Response<UserProfileMain>

    @GET("/user/profile")
    suspend fun getUserProfile(
    ): Response<UserProfileMain>

    @GET("/user/progress")
    suspend fun getUserBooksProgress(): Response<LibraryBookProgressModel>

    @GET("/user/list/progress")
    suspend fun getUserListsProgress(): Response<LibraryListProgressModel>

    @GET("/experiments")
    suspend fun getExperiments(): Response<ExperimentsResponse>

    /**
     * experimentName is URL-encoded into the path, and the reply uses the same ExperimentsResponse
     * type as getExperiments.
     */
    @POST("/experiments/{experiment_name}")
    suspend fun updateExperimentVariant(
        @Path("experiment_name") experimentName: String,
        @Body requestBody: ExperimentRequestModel
    ): Response<ExperimentsResponse>

    /**
     * Returns the same model type as getUserBooksProgress, and updateUserListsProgress mirrors
     * this for list progress.
     */
    @POST("/user/progress")
    suspend fun updateUserBooksProgress(
        @Body requestBody: BookProgressRequestModel
    ): Response<LibraryBookProgressModel>

    @POST("/user/list/progress")
    suspend fun updateUserListsProgress(
        @Body requestBody: ListProgressRequestModel
    ): Response<LibraryListProgressModel>

    @GET("/user/stats")
    suspend fun getUserStats(
    ): Response<UserProfileMain>

    /**
     * Followers and following both return ProfileSearch, the same type as the profile search in
     * SearchService.
     */
    @GET("/user/follow/followers/{login_id}")
    suspend fun getUserFollowers(
        @Path("login_id") loginId: Long
    ): Response<ProfileSearch>

    @GET("/user/follow/following/{login_id}")
    suspend fun getFollowingUsers(
        @Path("login_id") loginId: Long
    ): Response<ProfileSearch>
}
