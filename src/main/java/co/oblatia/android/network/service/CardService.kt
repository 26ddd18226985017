/*
 * Retrofit endpoints for cards: liking, bulk syncing of likes, category filters, activity metrics,
 * paged recommendations, per-book card lists, suggestions, creating and deleting the user's own
 * cards, and viewing or following other users. Each call suspends and returns a raw Response, so
 * callers check success and parse errors themselves. The two
 * getRecommendedCardsWithFollowingContent overloads differ only by a category query.
 */
package co.oblatia.android.network.service

import co.oblatia.android.CardCreation.Model.BookSuggestionReqModel
import co.oblatia.android.CardCreation.Model.BookSuggestions
import co.oblatia.android.CardCreation.Model.CardCreationSample
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.model.CardCreation
import co.oblatia.android.model.CardMetricsContent
import co.oblatia.android.model.CardsFilters
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.GetCardsResponse
import co.oblatia.android.model.ProfileSearch
import co.oblatia.android.model.TrainedTimeStamp
import co.oblatia.android.model.UserSelectedFilterToPost
import co.oblatia.android.profilecreation.models.LikedCreatedCardResponse
import co.oblatia.android.profilecreation.models.ThirdPartyBookItemsList
import co.oblatia.android.profilecreation.models.ThirdPartyFollow
import co.oblatia.android.profilecreation.models.ThirdPartyPlayList
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface CardService {

    /**
     * Liking maps to PUT and unliking to DELETE on the same card path, and both return the card
     * list.
     */
    @PUT("/user/cards/{cardid}")
    suspend fun updateLikedCard(@Path("cardid") cardId: Long): Response<BookCardsResponse>

    @DELETE("/user/cards/{cardid}")
    suspend fun updateUnLikedCard(@Path("cardid") cardId: Long): Response<BookCardsResponse>

    /**
     * Batch sync of likes and unlikes. The JSON body is a list of maps from string keys to ordered
     * id sets, with nullable types at every level.
     */
    @Headers("Content-Type: application/json")
    @POST("user/sync/cards")
    suspend fun saveLikedCardAndUnlikedCard(@Body likedCardAns: ArrayList<HashMap<String, LinkedHashSet<Long?>?>?>?): Response<BookCardsResponse>

    /**
     * The same path reads filters via GET and saves the user's selection via POST, which returns
     * the filters.
     */
    @GET("/recommendations/categoryfilters")
    suspend fun getCardsFilterListContent(): Response<CardsFilters>

    @Headers("Content-Type: application/json")
    @POST("/recommendations/categoryfilters")
    suspend fun saveCardFilterListContent(@Body dataToPost: UserSelectedFilterToPost): Response<CardsFilters>

    /**
     * Activity metrics are posted as JSON, and the response body is left unparsed.
     */
    @Headers("Content-Type: application/json")
    @POST("/recommendations/cards/activity")
    suspend fun saveCardMetricsListContent(@Body dataToPost: CardMetricsContent): Response<ResponseBody>

    /**
     * Paged by offset and limit. A null subIds leaves subject_id out of the URL, because Retrofit
     * omits null query values.
     */
    @GET("/recommendations/cards")
    suspend fun getRecommendedCardsContent(@Query("offset") offset: Int, @Query("limit") limit: Int, @Query("subject_id") subIds: String?): Response<BookCardsItem>

    @GET("/user/following/cards")
    suspend fun getRecommendedCardsWithFollowingContent(): Response<BookCardsItem>

    /**
     * Same endpoint as above plus a category filter; category must be non-null, while subIds may
     * be null.
     */
    @GET("/recommendations/cards")
    suspend fun getRecommendedCardsWithFilterContent(@Query("offset") offset: Int, @Query("limit") limit: Int , @Query("category") category: String, @Query("subject_id") subIds: String?): Response<BookCardsItem>

    @GET("/user/following/cards")
    suspend fun getRecommendedCardsWithFollowingContent(@Query("category") category: String): Response<BookCardsItem>

    /**
     * Here bookid and creator are both query parameters, whereas the next-book variant below puts
     * the id in the path.
     */
    @GET("/book/cards")
    suspend fun getCardsContent(@Query("bookid") bookId: Long, @Query("creator") creator: String): Response<BookCardsResponse>

    @GET("/book/cards/next/{bookid}")
    suspend fun getNextBookCardsContent(@Path("bookid") bookId: Long, @Query("creator") creator: String): Response<BookCardsResponse>

    @GET("recommendations/trainedtimstamp")
    suspend fun getTimeStampValue(): Response<TrainedTimeStamp>

    @GET("/user/card/{card_id}")
    suspend fun getNotificationCardData(@Path("card_id") card_id: Long): Response<CardsItem>

    //get suggestions of book
    @GET("/cards/suggestions/{book_id}")
    suspend fun getSuggestionsByBook(@Path("book_id") bookId: Long): Response<BookSuggestions>

    /**
     * The book id is fixed at 0 in the path, and the volume is identified by the query parameters
     * instead.
     */
    @GET("/cards/suggestions/0")
    suspend fun getSuggestionsByGoogleBook(
        @Query("is_google_book") isGoogleBook: Boolean,
        @Query("volume_url") volumeUrl: String
    ): Response<BookSuggestions>

    //post book ids to get suggestions based on Book ids
    @POST("/cards/suggestions/popular")
    suspend fun getCommonSuggestions(@Body bookIds: BookSuggestionReqModel?): Response<BookSuggestions>


    //API for creating cards
    @GET("user/cards/tags")
    suspend fun getTagsData(): Response<CardCreationSample>

    /**
     * The body is a nested map of arbitrary values, so the JSON converter decides how each value
     * is written.
     */
    @POST("user/cards/create")
    suspend fun sendCreateCardData(@Body cardCreationRequest: HashMap<String,HashMap<String,Any>>): Response<CardCreation>

    /**
     * Creating and deleting share the user/cards/create path and are told apart by HTTP method.
     * Deleting passes the card id as a query string.
     */
    @DELETE("/user/cards/create")
    suspend fun deleteCreatedCard(@Query("card_id") cardId: String): Response<ResponseBody>

    @GET("user/cards/create")
    suspend fun getCreatedCardsData(): Response<GetCardsResponse>

    //Other user account API

    @POST("/user/follow/{login_id}")
    suspend fun followOtherUser(@Path("login_id") login_id: Long): Response<ThirdPartyFollow>

    /**
     * Unfollowing returns an unparsed body, while following returns a parsed follow result.
     */
    @DELETE("/user/follow/{login_id}")
    suspend fun unFollowOtherUser(@Path("login_id") login_id: Long): Response<ResponseBody>

    @GET("/user/{login_id}/cards")
    suspend fun getCardsOfOtherUser(@Path("login_id") login_id: Long): Response<LikedCreatedCardResponse>

    /**
     * Same path as getCreatedCardsData, narrowed to another user by the login_id query parameter.
     */
    @GET("/user/cards/create")
    suspend fun getCreatedCardsDataOfOtherUser(@Query("login_id") login_id: Long): Response<GetCardsResponse>

    @GET("/user/{login_id}/library")
    suspend fun getLibraryofOtherUser(@Path("login_id") login_id: Long): Response<ThirdPartyBookItemsList>

    @GET("/user/{login_id}/list")
    suspend fun getListOfOtherUser(@Path("login_id") login_id: Long): Response<ThirdPartyPlayList>

    /**
     * This share call sits outside the user path. The next one is the variant under user/.
     */
    @GET("/card/share/{cardid}")
    suspend fun updateCardShare(@Path("cardid") cardId: Long): Response<BookCardsResponse>

    @GET("user/card/share/{cardid}")
    suspend fun updateCardShareForLoggedinUser(@Path("cardid") cardId: Long): Response<BookCardsResponse>

    @GET("/recommendations/users")
    suspend fun getRecommendedUsers(): Response<ProfileSearch>
}
