/*
 * Backs the card screens. It loads recommended, filtered, following and per-book cards, plus
 * suggestions, tags, and other users' cards, libraries and lists, and it uploads likes, unlikes,
 * view metrics and shares. Nearly every public method launches a coroutine in viewModelScope on
 * Dispatchers.IO, calls a repository, then switches to Main to set a MutableLiveData holding an
 * IRNetworkResult; many set Requesting first. The recommendation loads share two rules: the
 * subject id comes from the stored account, falling back to the session, and pending likes and
 * metrics are uploaded before new cards are fetched. Some LiveData fields are written by several
 * methods, so observers must read each result by its content.
 */
package co.oblatia.android.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import co.oblatia.android.CardCreation.Model.BookSuggestionReqModel
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.model.CardMetricsContent
import co.oblatia.android.model.ExperimentsResponse
import co.oblatia.android.model.SaveLikesModel
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.BookRepository
import co.oblatia.android.repository.CardsRepository
import co.oblatia.android.repository.SearchRepository
import co.oblatia.android.repository.SessionAccountRepository
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.DataMarshal
import co.oblatia.android.worker.CardSavedWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Holds one public MutableLiveData per request stream, so a screen observes the field that matches
 * the call it makes. Coroutines are tied to viewModelScope and are cancelled when the ViewModel is
 * cleared.
 */
class CardsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Written by serverFilterApplyCall, serverFilterClearCall, serverFollowingContent,
     * serverWithFilterFollowingContent, getRecommendedCards and getRecommendedCardsWithFilters, so
     * one observer receives the card feed whichever path loaded it.
     */
    var recommendedCardsResponse = MutableLiveData<IRNetworkResult>()
    /**
     * Receives the result of each bulk like/unlike upload. The single-card like and unlike calls
     * post here only when they do not succeed.
     */
    var likedCardsResponse = MutableLiveData<IRNetworkResult>()

    /**
     * Lazily built with the Application, so the repository is created on first use rather than
     * with the ViewModel.
     */
    internal val repository: CardsRepository by lazy {
        CardsRepository(application)
    }

    var selectedBookResponse = MutableLiveData<IRNetworkResult>()
    internal val bookRepository: BookRepository by lazy {
        BookRepository()
    }
    internal val repositorySession: SessionAccountRepository by lazy {
        SessionAccountRepository()
    }
    private val searchRepository: SearchRepository by lazy { SearchRepository() }

    /**
     * Fetched once at construction and used only to enqueue the card-saving worker.
     */
    private val workManager: WorkManager = WorkManager.getInstance(getApplication())

    /**
     * Replaced with the stored pending list on every getPendingMetricsList call and then extended
     * in place, so it holds no state between calls that the next call relies on.
     */
    private var metricsActivityPendingList: MutableList<CardMetrics> = mutableListOf()

    var cardCreationResponse = MutableLiveData<IRNetworkResult>()
    var getCreatedCardsResponse = MutableLiveData<IRNetworkResult>()
    var metricsListResponseData = MutableLiveData<IRNetworkResult>()
    var getTagsResponse = MutableLiveData<IRNetworkResult>()
    var getSuggestionsResponse = MutableLiveData<IRNetworkResult>()
    var cardsOfOtherUser = MutableLiveData<IRNetworkResult>()
    var followOtherUser = MutableLiveData<IRNetworkResult>()
    var unFollowOtherUser = MutableLiveData<IRNetworkResult>()
    var thirdpartyOblatiaBooks = MutableLiveData<IRNetworkResult>()
    var thirdpartyListBooks = MutableLiveData<IRNetworkResult>()
    var bookCardsResponse = MutableLiveData<IRNetworkResult>()
    var cardNotificationData = MutableLiveData<IRNetworkResult>()
    var deleteCreatedCardData = MutableLiveData<IRNetworkResult>()
    /**
     * Shared by serverFilterApplyCall, serverFilterFollowingContent and getCardsFilterList, so the
     * same observer can receive either a filter category list or a card feed.
     */
    var cardsFilterCategoryResponse = MutableLiveData<IRNetworkResult>()
    /**
     * Shared by getRecommendationUsers and profileSearch, so whichever request finishes last
     * decides what the observer sees.
     */
    var recommendedUsersData = MutableLiveData<IRNetworkResult>()

    /**
     * Set once in init. Only getPendingMetricsList reads it; the other methods fetch the helper
     * again through getInstance.
     */
    private lateinit var userPrefsHelper: UserAccountPrefsHelper

    init {
        userPrefsHelper = UserAccountPrefsHelper.getInstance(application)
    }


    /**
     * Applies a category filter to the recommended feed and, after the feed loads, uploads the
     * pending likes and unlikes held in saveLikeModel.
     */
    fun serverFilterApplyCall(
        offset: Int, limit: Int, selectFilter: String, saveLikeModel: SaveLikesModel
    ) {
        // Subject lookup order: first the stored account's subject; if that is absent or empty,
        // the session subject. For example, with no signed-in account but a session subject, the
        // session value is used.
        val userAccount = UserAccountPrefsHelper.getInstance(getApplication()).userAccount
        var subject = ""
        userAccount?.let { account ->
            account.subject?.let {
                subject = it
            }
        }

        if (subject.isEmpty()) {
            subject = SessionManagerHelper.getInstance().subject
        }
        // Requesting is set only on cardsFilterCategoryResponse. When the fetch does not succeed,
        // only recommendedCardsResponse gets the result, and cardsFilterCategoryResponse keeps its
        // earlier value.
        cardsFilterCategoryResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            when (val result = repository.getRecommendedCardWithFilterData(
                    offset, limit, selectFilter, subject
                )) {
                is IRNetworkResult.Success -> {
                    // The like/unlike upload runs only after the filtered feed succeeds, and its
                    // result is not posted anywhere.
                    repository.saveLikeAndUnlikedBulk(DataMarshal.convertDataAsLikeAPINeeded(saveLikeModel.cardActionLikeList, saveLikeModel.cardActionUnLikeList))
                    result.response.body()?.let {
                        // The response body is cast to a single BookCardsItem and stored locally
                        // as a one-element list.
                        repository.insertCardsInLocal(listOf(it as BookCardsItem))
                    }
                    withContext(Dispatchers.Main) {
                        recommendedCardsResponse.value = result
                    }
                    // On success the same result is published twice: on recommendedCardsResponse
                    // and on cardsFilterCategoryResponse.
                    withContext(Dispatchers.Main) {
                        cardsFilterCategoryResponse.value = result
                    }
                }
                else -> {
                    withContext(Dispatchers.Main) {
                        recommendedCardsResponse.value = result
                    }

                }
            }
        }
    }

    /**
     * Reloads the unfiltered recommended feed. Unlike the filter path, it stores the cards locally
     * before uploading likes, and it posts no Requesting state.
     */
    fun serverFilterClearCall(
        offset: Int,
        limit: Int,
        saveLikeModel: SaveLikesModel,
        isMergeUserAccount: Boolean
    ) {
        val userAccount = UserAccountPrefsHelper.getInstance(getApplication()).userAccount
        var subject = ""
        userAccount?.let { data ->
            data.subject?.let {
                subject = it
            }
        }

        if (subject.isEmpty()) {
            subject = SessionManagerHelper.getInstance().subject
        }
        // Every outcome, success or not, goes only to recommendedCardsResponse.
        viewModelScope.launch(Dispatchers.IO) {
            when (val result = repository.getRecommendedCardData(offset, limit, subject)) {
                is IRNetworkResult.Success -> {
                    result.response.body()?.let {
                        repository.insertCardsInLocal(listOf(it as BookCardsItem))
                    }
                    repository.saveLikeAndUnlikedBulk(DataMarshal.convertDataAsLikeAPINeeded(saveLikeModel.cardActionLikeList, saveLikeModel.cardActionUnLikeList))
                    withContext(Dispatchers.Main) {
                        recommendedCardsResponse.value = result
                    }
                }
                else -> {
                    withContext(Dispatchers.Main) {
                        recommendedCardsResponse.value = result
                    }
                }
            }
        }
    }

    /**
     * Fetches the same following-feed data as serverFollowingContent but publishes it on
     * cardsFilterCategoryResponse. The two methods differ only in which observer is notified.
     */
    fun serverFilterFollowingContent() {
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getRecommendedFollowingCardData()
            withContext(Dispatchers.Main) {

                cardsFilterCategoryResponse.value = result
            }
        }
    }

    fun serverFollowingContent() {
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getRecommendedFollowingCardData()
            withContext(Dispatchers.Main) {

                recommendedCardsResponse.value = result
            }
        }
    }

    /**
     * postValue is used for Requesting, so this method may be called from a non-main thread; the
     * final result is still set on Main.
     */
    fun serverWithFilterFollowingContent(filter: String) {
        recommendedCardsResponse.postValue(IRNetworkResult.Requesting)
        viewModelScope.launch(Dispatchers.IO) {
            val result =
                repository.getFollowingCardDataWithFilter(filter)
            withContext(Dispatchers.Main) {

                recommendedCardsResponse.value = result

            }
        }
    }

    /**
     * Loads the list of filter categories. Both branches publish the same result. The catch turns
     * any exception from the repository into a Failure on the same LiveData, so observers always
     * get a final value.
     */
    fun getCardsFilterList() {
        viewModelScope.launch(Dispatchers.IO) {
            try {

                // Already on Dispatchers.IO, so this nested withContext does not change threads;
                // it only scopes the try block.
                withContext(Dispatchers.IO) {
                    val result = repository.getCardsFilterListData()
                    when (result) {
                        is IRNetworkResult.Success -> {
                            withContext(Dispatchers.Main) {
                                cardsFilterCategoryResponse.value = result
                            }
                        }
                        else -> {
                            withContext(Dispatchers.Main) {
                                cardsFilterCategoryResponse.value = result
                            }
                        }
                    }
                }


            } catch (er: Exception) {
                withContext(Dispatchers.Main) {

                    cardsFilterCategoryResponse.value =
                        IRNetworkResult.Failure(Throwable().message)
                }
            }

        }
    }


    /**
     * Main feed load. It resolves a subject, obtaining one from the experiments API when none is
     * stored, then uploads pending metrics and like/unlike changes in parallel, then fetches the
     * page given by offset and limit.
     */
    fun getRecommendedCards(
        offset: Int,
        limit: Int,
        cardListMetrics: List<CardMetrics>,
        cardActionLikeList: List<Long>,
        cardActionUnLikeList: List<Long>
    ) {

        // postValue queues Requesting for the main thread, so this call works from any thread.
        recommendedCardsResponse.postValue(IRNetworkResult.Requesting)
        var subject: String = ""
        val userAccount = UserAccountPrefsHelper.getInstance(getApplication()).userAccount
        userAccount?.let { data ->
            data.subject?.let {
                subject = it
            }
        }
        if (subject.isEmpty()) {
            subject = SessionManagerHelper.getInstance().subject
        }
        // With no account or session subject, the experiments call that hands out the session
        // subject runs first. On success the subject is stored and the whole method is called
        // again. On any other result nothing more is posted, so observers keep Requesting.
        if (subject.isEmpty()) {
            // No dispatcher is given, so this launch runs on viewModelScope's default main
            // dispatcher, and the suspending repository call handles its own threading.
            viewModelScope.launch {
                val result = repositorySession.getSessionAndSubjectIdWithExperimentAPI()
                withContext(Dispatchers.Main) {
                    when (result) {
                        is IRNetworkResult.Success -> {
                            // Stores the subject from the experiments response in the session
                            // before retrying. If the body is not an ExperimentsResponse or
                            // carries no subject, an empty string is stored.
                            SessionManagerHelper.getInstance().subject =
                                (result.response.body() as? ExperimentsResponse)?.subject ?: ""
                            getRecommendedCards(
                                offset,
                                limit,
                                cardListMetrics,
                                cardActionLikeList,
                                cardActionUnLikeList
                            )
                        }
                        is IRNetworkResult.Failure -> {}
                        else -> {}
                    }
                }
            }
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                // Reads the pending metrics from preferences on the IO thread and merges in the
                // metrics passed to this call.
                val sendModel = getPendingMetricsList(subject, cardListMetrics)
                val finalListToSendServer = DataMarshal.convertDataAsLikeAPINeeded(
                    cardActionLikeList, cardActionUnLikeList
                )
                // The two async blocks run concurrently as children of this coroutine. If either
                // throws, awaitAll rethrows before the card fetch, and the try block below does
                // not cover that.
                val likedUnlikedResponse = async {
                    repository.saveLikeAndUnlikedBulk(finalListToSendServer)
                }
                val metricsResponse = async {
                    repository.updateRecommendedCardsMetric(sendModel)
                }
                // Results keep the order of the awaitAll arguments: index 0 is the like/unlike
                // batch and index 1 is the metrics upload.
                val deferred = awaitAll(likedUnlikedResponse, metricsResponse)

                withContext(Dispatchers.Main) {
                    // Both results are published before the card fetch starts, so the like and
                    // metrics observers fire before the feed observer.
                    likedCardsResponse.value = deferred[0] as IRNetworkResult
                }
                withContext(Dispatchers.Main) {
                    metricsListResponseData.value = (deferred[1] as IRNetworkResult)
                }
                // The try covers only the card fetch. Any exception there becomes a Failure on
                // recommendedCardsResponse, so the Requesting posted earlier is always replaced
                // once this point is reached.
                try {
                    withContext(Dispatchers.IO) {
                        val response =
                            repository.getRecommendedCardData(offset, limit, subject)
                        when (response) {
                            is IRNetworkResult.Success -> {
                                withContext(Dispatchers.Main) {
                                    recommendedCardsResponse.value = response
                                }
                            }
                            else -> {
                                withContext(Dispatchers.Main) {
                                    recommendedCardsResponse.value = response
                                }
                            }
                        }
                    }

                } catch (er: Exception) {
                    withContext(Dispatchers.Main) {
                        recommendedCardsResponse.value = IRNetworkResult.Failure(Throwable().message)
                    }
                }
            }
        }

    }

    /**
     * Filtered variant of getRecommendedCards. It resolves the subject inside the IO coroutine and
     * has no experiments-API fallback, so an empty subject is sent as it is. filterIds is passed
     * through as the filter argument.
     */
    fun getRecommendedCardsWithFilters(
        offset: Int,
        limit: Int,
        filterIds: String,
        cardListMetrics: List<CardMetrics>,
        cardActionLikeList: List<Long>,
        cardActionUnLikeList: List<Long>
    ) {
        recommendedCardsResponse.postValue(IRNetworkResult.Requesting)
        viewModelScope.launch(Dispatchers.IO) {
            var subject = ""
            val userAccount = UserAccountPrefsHelper.getInstance(getApplication()).userAccount
            userAccount?.let { data ->
                data.subject?.let {
                    subject = it
                }
            }
            if (subject.isEmpty()) {
                subject = SessionManagerHelper.getInstance().subject
            }
            val finalListToSendServer = DataMarshal.convertDataAsLikeAPINeeded(
                cardActionLikeList, cardActionUnLikeList
            )
            val sendModel = getPendingMetricsList(subject, cardListMetrics)
            val likedUnlikedResponse = async {
                repository.saveLikeAndUnlikedBulk(finalListToSendServer)
            }
            val metricsResponse = async {
                repository.updateRecommendedCardsMetric(sendModel)
            }
            // Index 0 is the like/unlike batch and index 1 is the metrics upload, matching the
            // argument order.
            val collectFilterFeed = awaitAll(likedUnlikedResponse, metricsResponse)

            withContext(Dispatchers.Main) {
                likedCardsResponse.value = collectFilterFeed[0] as IRNetworkResult
            }
            withContext(Dispatchers.Main) {
                metricsListResponseData.value = (collectFilterFeed[1] as IRNetworkResult)
            }
            // No try block surrounds this fetch, so an exception here ends the coroutine without
            // replacing the Requesting value.
            val result = repository.getRecommendedCardWithFilterData(
                offset, limit, filterIds, subject
            )
            withContext(Dispatchers.Main) {
                recommendedCardsResponse.value = result
            }
        }

    }

    /**
     * Loads the cards of one book for the given creator. Success and any other result are both
     * published on bookCardsResponse.
     */
    fun getBookCardsData(bookId: Long, creator: String) {
        bookCardsResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getCardData(bookId, creator)
            withContext(Dispatchers.Main) {
                when (result) {
                    is IRNetworkResult.Success -> {
                        bookCardsResponse.value = result
                    }
                    else -> {
                        bookCardsResponse.value = result
                    }
                }
            }
        }
    }

    /**
     * Loads the next set of a book's cards according to selectedToggle, publishing on the same
     * bookCardsResponse as getBookCardsData.
     */
    fun getNextBookCardsData(bookId: Long, selectedToggle: String) {
        bookCardsResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getNextBookCardData(bookId, selectedToggle)
            withContext(Dispatchers.Main) {
                when (result) {
                    is IRNetworkResult.Success -> {
                        bookCardsResponse.value = result
                    }
                    else -> {
                        bookCardsResponse.value = result
                    }
                }
            }
        }
    }

    /**
     * Builds the metrics payload: the events stored in preferences come first, followed by the new
     * ones. For example, 2 stored plus 3 new gives a payload of 5 events in that order; with none
     * stored, the payload is a copy of list alone. The stored list is not cleared here.
     */
    fun getPendingMetricsList(
        subjectId: String, list: List<CardMetrics>
    ): CardMetricsContent {
        metricsActivityPendingList = userPrefsHelper.metricsActivityList
        return if (metricsActivityPendingList.size > 0) {
            metricsActivityPendingList.addAll(list)
            // The events are copied into a new ArrayList, so later changes to
            // metricsActivityPendingList do not alter the payload already built.
            CardMetricsContent(subjectId, events = ArrayList(metricsActivityPendingList))
        } else {
            CardMetricsContent(subjectId, events = ArrayList(list))
        }
    }

    /**
     * Uploads metrics on their own. The subject is read only from the session, not from the stored
     * account, and it is read on the calling thread before the coroutine starts.
     */
    fun saveCardRecommendationMetric(list: List<CardMetrics>) {
        val predefinedSubjectId = SessionManagerHelper.getInstance().subject
        val sendModel = getPendingMetricsList(predefinedSubjectId, list)
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.updateRecommendedCardsMetric(sendModel)
            withContext(Dispatchers.Main) { metricsListResponseData.value = result }
        }
    }

    /**
     * Hands the like and unlike id lists to CardSavedWorker so they are saved through WorkManager
     * rather than inside this ViewModel's scope.
     */
    fun requestSaveCardsWorker(
        tempLikeList: ArrayList<Long>, tempUnlikeList: ArrayList<Long>
    ) {
        // The worker must read these exact keys, "Liked_Card_Worker" and "Unliked_Card_Worker", as
        // long arrays.
        val inputData =
            Data.Builder().putLongArray("Liked_Card_Worker", tempLikeList.toLongArray()).putLongArray("Unliked_Card_Worker", tempUnlikeList.toLongArray()).build()
        // The CONNECTED constraint makes WorkManager hold the work until a network is available.
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The request is tagged "CardSaved" and enqueued with plain enqueue rather than as unique
        // work, so each call adds another request.
        val saveWorker = OneTimeWorkRequest.Builder(CardSavedWorker::class.java).addTag(
            "CardSaved"
        ).setConstraints(constraints).setInputData(inputData).build()

        workManager.enqueue(saveWorker)
        // Logged at error level through Timber even though this is the normal path.
        Timber.e("----Card saved worker thread called---")
    }

    /**
     * Uploads like and unlike changes right away and publishes the outcome, success or not, on
     * likedCardsResponse.
     */
    fun saveLikeAndUnlikeCards(
        cardActionLikeList: List<Long>, cardActionUnLikeList: List<Long>
    ) {
        val sendModel = DataMarshal.convertDataAsLikeAPINeeded(cardActionLikeList, cardActionUnLikeList)
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.saveLikeAndUnlikedBulk(sendModel)
            withContext(Dispatchers.Main) { likedCardsResponse.value = result }

        }
    }

    /**
     * Likes one card. A success posts nothing, so observers of likedCardsResponse are notified
     * only when the call does not succeed.
     */
    fun requestForLikeCard(cardId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.updateCardLike(cardId)
            withContext(Dispatchers.Main) {
                if (result !is IRNetworkResult.Success) {
                    likedCardsResponse.value = result
                }
            }
        }
    }

    /**
     * Writes cards to the local store on IO. Nothing is published afterwards.
     */
    fun insertCardsInLocal(bookCards: List<BookCardsItem>) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.insertCardsInLocal(bookCards)
            withContext(Dispatchers.Main) {
            }
        }
    }

    /**
     * Returns the repository's LiveData directly; no coroutine is launched here.
     */
    fun getCardsFromLocal(): LiveData<List<BookCardsItem>> {
        return repository.getCardsFromLocal()
    }

    /**
     * Clears the local card table on IO without notifying any observer.
     */
    fun deleteLocalData() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.deleteTableData()
            withContext(Dispatchers.Main) {
            }
        }
    }

    /**
     * Unlikes one card. As with requestForLikeCard, only a non-success result is posted.
     */
    fun requestForUnLikeCard(cardId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.updateCardUnLike(cardId)
            withContext(Dispatchers.Main) {
                if (result !is IRNetworkResult.Success) {
                    likedCardsResponse.value = result
                }
            }
        }
    }

    /**
     * Combines the like and unlike calls. The success check happens on IO, and only a non-success
     * result switches to Main to be posted.
     */
    fun requestForLikeOrUnlikeCard(cardId: Long, isLike: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = if (isLike) repository.updateCardLike(cardId) else repository.updateCardUnLike(cardId)
            if (result !is IRNetworkResult.Success) {
                withContext(Dispatchers.Main) { likedCardsResponse.value = result }
            }
        }
    }

    /**
     * Chooses the share endpoint by whether the stored account email is non-empty: a non-empty
     * email uses the logged-in variant, otherwise the anonymous one. The result is discarded.
     */
    fun updateCardShareToServer(bookCardId: Long) {
        viewModelScope.launch(Dispatchers.IO) {

            if (UserAccountPrefsHelper.getInstance(getApplication()).getEmailFromAccount().length > 0) {
                repository.updateCardShareForLoggedInUser(bookCardId)
            } else {
                repository.updateCardShare(bookCardId)
            }
        }
    }

    /**
     * Loads one book's contents through BookRepository, passing the Application as context.
     */
    fun getBookContentsData(bookObjId: String) {
        selectedBookResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = bookRepository.getBookData(getApplication(),bookObjId)
            withContext(Dispatchers.Main) {
                when (result) {
                    is IRNetworkResult.Success -> {
                        selectedBookResponse.value = result
                    }
                    else -> {
                        selectedBookResponse.value = result
                    }
                }
            }
        }
    }

    /**
     * Submits a new card built from nested maps. No Requesting state is set before the request.
     */
    fun sendCreateCardData(cardData: HashMap<String, HashMap<String, Any>>) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.sendCreateCardData(cardData)
            withContext(Dispatchers.Main) {
                when (result) {
                    is IRNetworkResult.Success -> {
                        cardCreationResponse.value = result
                    }
                    else -> {
                        cardCreationResponse.value = result
                    }
                }
            }
        }
    }

    fun getTagsData() {
        getTagsResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getTagsData()
            withContext(Dispatchers.Main) {
                when (result) {
                    is IRNetworkResult.Success -> {
                        getTagsResponse.value = result
                    }
                    else -> {
                        getTagsResponse.value = result
                    }
                }
            }
        }
    }

    fun getCommonSuggestionsData() {
        getSuggestionsResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            // The number of suggestions requested comes from
            // AppConstants.COMMON_SUGGESTIONS_REQ_COUNT.
            val suggestionsReqModel = BookSuggestionReqModel(AppConstants.COMMON_SUGGESTIONS_REQ_COUNT)
            val result = repository.getCommonSuggestions(suggestionsReqModel)
            withContext(Dispatchers.Main) {
                when (result) {
                    is IRNetworkResult.Success -> {
                        getSuggestionsResponse.value = result
                    }
                    else -> {
                        getSuggestionsResponse.value = result
                    }
                }
            }
        }
    }

    /**
     * Suggestions by book id and by Google book id both publish on getSuggestionsResponse, so the
     * last one to finish wins.
     */
    fun getSuggestionsDataByBook(bookId: Long) {
        getSuggestionsResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getSuggestionsByBook(bookId)
            withContext(Dispatchers.Main) {
                when (result) {
                    is IRNetworkResult.Success -> {
                        getSuggestionsResponse.value = result
                    }
                    else -> {
                        getSuggestionsResponse.value = result
                    }
                }
            }
        }
    }

    fun getSuggestionsDataByGoogleBook(bookId: String) {
        getSuggestionsResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getSuggestionsByGoogleBook(bookId)
            withContext(Dispatchers.Main) {
                when (result) {
                    is IRNetworkResult.Success -> {
                        getSuggestionsResponse.value = result
                    }
                    else -> {
                        getSuggestionsResponse.value = result
                    }
                }
            }
        }
    }

    /**
     * Loads the cards another user created, publishing every outcome on getCreatedCardsResponse.
     */
    fun getCreatedCardsOfOtherProfile(loginId: Long) {
        getCreatedCardsResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getCreatedCardsOfOtherUser(loginId)
            withContext(Dispatchers.Main) {
                when (result) {
                    is IRNetworkResult.Success -> {
                        getCreatedCardsResponse.value = result
                    }
                    else -> {
                        getCreatedCardsResponse.value = result
                    }
                }
            }
        }
    }

    /**
     * Skips an id of 0 and skips the call while an earlier request is still Requesting. For
     * example, two quick calls with id 5 start only one network request. The check reads value on
     * the caller's thread, and setting value requires the main thread, so call this from Main.
     */
    fun getCardsOfOtherUser(loginId: Long) {
        if (loginId == 0L) return
        if (cardsOfOtherUser.value is IRNetworkResult.Requesting) return

        cardsOfOtherUser.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getCardsOfOtherUser(loginId)
            withContext(Dispatchers.Main) {
                when (result) {
                    is IRNetworkResult.Success -> {
                        cardsOfOtherUser.value = result
                    }
                    else -> {
                        cardsOfOtherUser.value = result
                    }
                }
            }
        }
    }

    /**
     * Skips an id of 0 but, unlike getCardsOfOtherUser, does not guard against a request already
     * in flight.
     */
    fun getLibraryOfOtherUser(loginId: Long) {
        if (loginId == 0L) return
        thirdpartyOblatiaBooks.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getLibraryOfOtherUser(loginId)
            withContext(Dispatchers.Main) {
                when (result) {
                    is IRNetworkResult.Success -> {
                        thirdpartyOblatiaBooks.value = result
                    }
                    else -> {
                        thirdpartyOblatiaBooks.value = result
                    }
                }
            }
        }
    }

    /**
     * Same guard as getLibraryOfOtherUser, publishing on thirdpartyListBooks.
     */
    fun getListOfOtherUser(loginId: Long) {
        if (loginId == 0L) return
        thirdpartyListBooks.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getListOfOtherUser(loginId)
            withContext(Dispatchers.Main) {
                when (result) {
                    is IRNetworkResult.Success -> {
                        thirdpartyListBooks.value = result
                    }
                    else -> {
                        thirdpartyListBooks.value = result
                    }
                }
            }
        }
    }

    /**
     * The parameter is a user id of type Long that is passed straight to the repository.
     */
    fun followOtherUser(followUserMap: Long) {
        followOtherUser.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.followOtherUser(followUserMap)
            withContext(Dispatchers.Main) {

                followOtherUser.value = result
            }
        }
    }

    fun unFollowUser(unFollowUserMap: Long) {
        unFollowOtherUser.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.unFollowOtherUser(unFollowUserMap)
            withContext(Dispatchers.Main) {

                unFollowOtherUser.value = result
            }
        }
    }

    /**
     * Loads notification data for one card and publishes the result, success or not.
     */
    fun getCardNotificationData(cardId: Long) {
        cardNotificationData.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getCardNotification(cardId)
            withContext(Dispatchers.Main) {
                cardNotificationData.value = result
            }
        }
    }

    /**
     * The card id is passed as a String here, unlike the Long ids used elsewhere.
     */
    fun deleteCreatedCards(cardId: String) {
        deleteCreatedCardData.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.deleteCreatedCards(cardId)
            withContext(Dispatchers.Main) {
                deleteCreatedCardData.value = result
            }
        }
    }

    fun getRecommendationUsers() {
        recommendedUsersData.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getRecommendedUsers()
            withContext(Dispatchers.Main) {
                recommendedUsersData.value = result
            }
        }
    }

    /**
     * Requesting is set in its own Main coroutine while the search runs in a separate IO
     * coroutine, and the search result is set on Main once it returns.
     */
    fun profileSearch(searchString: String) {
        viewModelScope.launch(Dispatchers.Main) {
            recommendedUsersData.value = IRNetworkResult.Requesting
        }
        viewModelScope.launch(Dispatchers.IO) {
            val result = searchRepository.profileSearch(searchString)
            withContext(Dispatchers.Main) {
                recommendedUsersData.value = result
            }
        }
    }
}
