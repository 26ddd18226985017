/*
 * Routes card, suggestion and user-profile requests for the app. Nearly every method is a suspend
 * wrapper that hands one call on IRServiceProvider.cardService to apiCall from BaseRepository, so
 * the caller receives whatever apiCall produces, and callers must run these methods from a
 * coroutine. The three local methods instead work on stored BookCardsItem rows through
 * bookCardsDao, which is obtained once from IRDatabase when the repository is constructed.
 */
package co.oblatia.android.repository

import android.app.Application
import androidx.lifecycle.LiveData
import co.oblatia.android.CardCreation.Model.BookSuggestionReqModel
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.CardMetricsContent
import co.oblatia.android.model.UserSelectedFilterToPost
import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.persistence.BookCardsDao
import co.oblatia.android.persistence.IRDatabase

class CardsRepository(application: Application) : BaseRepository() {

    /**
     * Set only in init. If it is never assigned, any of the three local methods throws
     * UninitializedPropertyAccessException when it touches this field.
     */
    lateinit var bookCardsDao: BookCardsDao

    init {
        // The safe call means a null result from getInstance skips the assignment, so bookCardsDao
        // then stays unset.
        IRDatabase.getInstance(application)?.let {
            bookCardsDao = it.bookCardsDao
        }
    }

    /**
     * Sends the user's chosen card filters. The filter list itself is read back with
     * getCardsFilterListData.
     */
    suspend fun saveCardsFilterListData(userSelectedFilterToPost: UserSelectedFilterToPost) =
        apiCall { IRServiceProvider.cardService.saveCardFilterListContent(userSelectedFilterToPost) }

    suspend fun getCardsFilterListData() =
        apiCall { IRServiceProvider.cardService.getCardsFilterListContent() }

    //Get Recommended Card Data.
    suspend fun getRecommendedCardData(pageSize: Int, page: Int, query: String) =
        apiCall { IRServiceProvider.cardService.getRecommendedCardsContent(pageSize, page, query) }


    /**
     * Calls the service method with no arguments. getFollowingCardDataWithFilter calls the same
     * service name with a query string.
     */
    suspend fun getRecommendedFollowingCardData() =
        apiCall { IRServiceProvider.cardService.getRecommendedCardsWithFollowingContent() }

    suspend fun getFollowingCardDataWithFilter(query: String) =
        apiCall { IRServiceProvider.cardService.getRecommendedCardsWithFollowingContent(query) }

    /**
     * The arguments reach the service in the same order: pageSize, page, creator, query.
     */
    suspend fun getRecommendedCardWithFilterData(
        pageSize: Int,
        page: Int,
        creator: String,
        query: String,
    ) = apiCall {
        IRServiceProvider.cardService.getRecommendedCardsWithFilterContent(pageSize, page, creator, query)
    }


    /**
     * Fetches cards for one book, narrowed by the creator string.
     */
    suspend fun getCardData(bookId: Long, creator: String) =
        apiCall { IRServiceProvider.cardService.getCardsContent(bookId, creator) }

    suspend fun getNextBookCardData(bookId: Long, sortBy: String) =
        apiCall { IRServiceProvider.cardService.getNextBookCardsContent(bookId, sortBy) }

    suspend fun updateRecommendedCardsMetric(content: CardMetricsContent) =
        apiCall { IRServiceProvider.cardService.saveCardMetricsListContent(content) }

    /**
     * The nullable list of maps from a string to a set of card ids is passed through as it is, so
     * several like and unlike changes go out in one request.
     */
    suspend fun saveLikeAndUnlikedBulk(map: ArrayList<HashMap<String, LinkedHashSet<Long?>?>?>?) =
        apiCall { IRServiceProvider.cardService.saveLikedCardAndUnlikedCard(map) }

    suspend fun updateCardLike(cardId: Long) =
        apiCall { IRServiceProvider.cardService.updateLikedCard(cardId) }

    suspend fun updateCardUnLike(cardId: Long) =
        apiCall { IRServiceProvider.cardService.updateUnLikedCard(cardId) }

    suspend fun updateCardShare(cardId: Long) =
        apiCall { IRServiceProvider.cardService.updateCardShare(cardId) }

    /**
     * Uses a separate service endpoint from updateCardShare for users who are logged in.
     */
    suspend fun updateCardShareForLoggedInUser(cardId: Long) =
        apiCall { IRServiceProvider.cardService.updateCardShareForLoggedinUser(cardId) }

    suspend fun getTrainedTimeStamp() =
        apiCall { IRServiceProvider.cardService.getTimeStampValue() }

    suspend fun sendCreateCardData(cardData: HashMap<String, HashMap<String, Any>>) =
        apiCall { IRServiceProvider.cardService.sendCreateCardData(cardData) }

    suspend fun getCreatedCardsData() =
        apiCall { IRServiceProvider.cardService.getCreatedCardsData() }

    suspend fun getTagsData() =
        apiCall { IRServiceProvider.cardService.getTagsData() }

    suspend fun getCommonSuggestions(bodyModel: BookSuggestionReqModel) =
        apiCall { IRServiceProvider.cardService.getCommonSuggestions(bodyModel) }

    suspend fun getSuggestionsByBook(bookId: Long) =
        apiCall { IRServiceProvider.cardService.getSuggestionsByBook(bookId) }

    /**
     * Takes the book id as a String, unlike the Long in getSuggestionsByBook, and always sends
     * true as the first service argument.
     */
    suspend fun getSuggestionsByGoogleBook(bookId: String) =
        apiCall { IRServiceProvider.cardService.getSuggestionsByGoogleBook(true, bookId) }

    suspend fun getCreatedCardsOfOtherUser(loginId: Long) =
        apiCall { IRServiceProvider.cardService.getCreatedCardsDataOfOtherUser(loginId) }

    suspend fun getCardsOfOtherUser(loginId: Long) =
        apiCall { IRServiceProvider.cardService.getCardsOfOtherUser(loginId) }

    suspend fun getLibraryOfOtherUser(loginId: Long) =
        apiCall { IRServiceProvider.cardService.getLibraryofOtherUser(loginId) }

    suspend fun getListOfOtherUser(loginId: Long) =
        apiCall { IRServiceProvider.cardService.getListOfOtherUser(loginId) }

    suspend fun followOtherUser(loginId: Long) =
        apiCall { IRServiceProvider.cardService.followOtherUser(loginId) }

    suspend fun unFollowOtherUser(loginId: Long) =
        apiCall { IRServiceProvider.cardService.unFollowOtherUser(loginId) }

    /**
     * The card id is a String here, while the like and share methods use Long ids.
     */
    suspend fun deleteCreatedCards(cardId: String) =
        apiCall { IRServiceProvider.cardService.deleteCreatedCard(cardId) }

    suspend fun getCardNotification(cardID: Long) =
        apiCall { IRServiceProvider.cardService.getNotificationCardData(cardID) }

    /**
     * Not a suspend function, so the insert runs on whichever thread calls it.
     */
    fun insertCardsInLocal(bookCards: List<BookCardsItem>) {
        bookCardsDao.insertBookCards(bookCards)
    }

    /**
     * Hands back the DAO's LiveData, so observers get the stored cards whenever the data changes.
     */
    fun getCardsFromLocal(): LiveData<List<BookCardsItem>> {
        return bookCardsDao.getAllBookCards()
    }

    /**
     * Removes all stored book cards.
     */
    fun deleteTableData() {
        bookCardsDao.deleteAllData()
    }

    suspend fun getRecommendedUsers() =
        apiCall { IRServiceProvider.cardService.getRecommendedUsers() }
}
