/*
 * Sorts library books and playlists into sections such as in progress, not yet started, finished,
 * downloaded, created and saved, and wraps those sections as CategoryItem rows. It also groups a
 * user's cards and filters card suggestions by type. Each getSectionWise* method writes
 * updateAtTimeInMilliSec on the items it is given from their ISO updatedAt, then reads progress
 * and flags either from UserAccountPrefsHelper or from the item's own server progress. It returns
 * a map from filter enum to lists sorted newest first. The generate* methods turn such a map into
 * previews ordered by enum ordinal, while the getSpecifiedSection* methods rebuild the same map
 * and return one whole section.
 */
package co.oblatia.android.helper

import android.content.Context
import android.text.format.DateFormat

import co.oblatia.android.CardCreation.Model.Book
import co.oblatia.android.CardCreation.Model.BookSuggestions
import co.oblatia.android.CardCreation.Model.Chapter
import co.oblatia.android.CardCreation.Model.Suggestions
import co.oblatia.android.model.BookProgress
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.CategoryItem
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.profilecreation.models.LikedCreatedCardResponse
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.CARDSPROFILE
import co.oblatia.android.utils.LibraryFilter
import co.oblatia.android.utils.LibraryFilterThirdParty
import co.oblatia.android.utils.PlayListFilter
import co.oblatia.android.utils.PlayListFilterThirdParty

import kotlin.math.roundToInt

/**
 * Holds no state of its own, so every call reads whatever UserAccountPrefsHelper stores at that
 * moment, and two calls can differ if those prefs change in between.
 */
object LibraryDataHelper {

    /**
     * Builds one CategoryItem for each non-empty LibraryFilter section. The books go in the first
     * slot and null in the playlist slot, followed by the filter's display value and ordinal. The
     * last argument is the full section size, so a row can preview ten books while reporting the
     * total; for example, 25 in-progress books give a row holding 10 books and a count of 25.
     */
    fun generateCategoriesWithLibraryFilters(context: Context, libraryBooksList: List<BooksItem>) : ArrayList<CategoryItem> {
        val categoryItems: ArrayList<CategoryItem> = ArrayList()
        val sectionWiseData = getSectionWiseData(context, libraryBooksList)

        if(sectionWiseData.size > 0) {
            for (dataValue in sectionWiseData) {
                if (dataValue.value.isNotEmpty()) {
                    val categoryItem = CategoryItem(
                        dataValue.value.take(10), null,
                        dataValue.key.value, dataValue.key.ordinal, null, false,
                        dataValue.value.size
                    )
                    categoryItems.add(categoryItem)
                }
            }
            // HashMap iteration order does not follow the enum, so rows are ordered here by the
            // filter ordinal that was stored as order.
            categoryItems.sortBy { it.order }
        }

        return categoryItems
    }

    /**
     * Builds playlist rows the same way: lists go in the second slot, the first slot is null and
     * the count is always 0. Empty sections are dropped, except the one handled below.
     */
    fun generateCategoriesWithPlayListFilters(context: Context, playListItems: List<PlayListInfoItem>) : ArrayList<CategoryItem> {
        val sectionWiseData = getSectionWiseDataForPlayList(context, playListItems)
        val categoryItems: ArrayList<CategoryItem> = ArrayList()

        if(sectionWiseData.size > 0) {
            for (dataValue in sectionWiseData) {
                if (dataValue.value.isNotEmpty()) {
                    val categoryItem = CategoryItem(
                        null, dataValue.value.take(10),
                        dataValue.key.value, dataValue.key.ordinal, null, false,
                        0)
                    categoryItems.add(categoryItem)
                }

                // "My lists" is always shown, even when the user has no lists yet
                if (dataValue.value.isEmpty() && dataValue.key.value == PlayListFilter.MY_LISTS.value) {
                    val categoryItem = CategoryItem(
                        null, arrayListOf(),
                        PlayListFilter.MY_LISTS.value, PlayListFilter.MY_LISTS.ordinal,
                        null, false, 0)
                    categoryItems.add(categoryItem)
                }
            }
            categoryItems.sortBy { it.order }
        }

        return categoryItems
    }

    /**
     * Same row building as the library version, but over LibraryFilterThirdParty sections.
     * isSubscribed decides whether progress comes from local prefs or from each book's server
     * progress.
     */
    fun generateCategoriesWithThirdPartyLibraryFilters(context: Context, libraryBooksList: List<BooksItem>, isSubscribed: Boolean) : ArrayList<CategoryItem> {
        val sectionWiseData = getSectionWiseThirdPartyLibraryData(context, libraryBooksList, isSubscribed)
        val categoryItems: ArrayList<CategoryItem> = ArrayList()

        if(sectionWiseData.size > 0) {
            for (dataValue in sectionWiseData) {
                if (dataValue.value.isNotEmpty()) {
                    val categoryItem = CategoryItem(
                        dataValue.value.take(10), null,
                        dataValue.key.value, dataValue.key.ordinal, null, false,
                        dataValue.value.size
                    )
                    categoryItems.add(categoryItem)
                }
            }
            categoryItems.sortBy { it.order }
        }

        return categoryItems
    }

    /**
     * Reads the library from the stored user account, using an empty list when there is no
     * account, and classifies it with getSectionWiseData. It returns the section whose
     * LibraryFilter value equals sectionName, ignoring letter case. A null, empty or unmatched
     * name gives an empty list.
     */
    fun getSpecifiedSectionLibraryBooks(context: Context, sectionName: String?) : List<BooksItem> {
        // Empty fallback returned when no filter value matches sectionName.
        val booksList: List<BooksItem> = ArrayList()
        val userAccount = UserAccountPrefsHelper.getInstance(context).userAccount
        val libraryBooks = userAccount?.library ?: emptyList()

        val sectionWiseData = getSectionWiseData(context, libraryBooks)
        if(sectionWiseData.isNotEmpty()) {
            if(!sectionName.isNullOrEmpty()) {
                for (filterValue in LibraryFilter.values()) {
                    if (filterValue.value.equals(sectionName, true)) {
                        return sectionWiseData[filterValue] ?: emptyList()
                    }
                }
            }
        }

        return booksList
    }

    /**
     * Classifies the given books with getSectionWiseThirdPartyLibraryData and returns the section
     * whose value matches sectionName, ignoring case, or an empty list otherwise.
     */
    fun getSpecifiedSectionThirdPartyBooks(context: Context, sectionName: String?, booksList: ArrayList<BooksItem>, isSubscribed: Boolean) : List<BooksItem> {
        val sectionBooks: List<BooksItem> = ArrayList()
        val sectionWiseData = getSectionWiseThirdPartyLibraryData(context, booksList, isSubscribed)

        if(sectionWiseData.isNotEmpty()) {
            if(!sectionName.isNullOrEmpty()) {
                for (filterValue in LibraryFilterThirdParty.values()) {
                    if (filterValue.value.equals(sectionName, true)) {
                        return sectionWiseData[filterValue] ?: emptyList()
                    }
                }
            }
        }

        return sectionBooks
    }

    /**
     * Looks up one playlist section by name, ignoring case, after classifying with
     * getSectionWiseDataForPlayList. An unknown or empty name yields an empty list.
     */
    fun getSpecifiedSectionPlayLists(context: Context, sectionName: String?, userPlayList: List<PlayListInfoItem>) : List<PlayListInfoItem> {
        val playListBookList: List<PlayListInfoItem> = ArrayList()
        val sectionWiseData = getSectionWiseDataForPlayList(context, userPlayList)

        if(sectionWiseData.isNotEmpty()) {
            if(!sectionName.isNullOrEmpty()) {
                for (filterValue in PlayListFilter.values()) {
                    if (filterValue.value.equals(sectionName, true)) {
                        return sectionWiseData[filterValue] ?: emptyList()
                    }
                }
            }
        }

        return playListBookList
    }

    /**
     * Splits the lists by owner with getSectionWiseThirPartyDataForPlayList and returns the
     * created or saved section whose value matches sectionName, ignoring case.
     */
    fun getSpecifiedSectionForThirdPartyPlayList(context: Context, sectionName: String?, userPlayList: ArrayList<PlayListInfoItem>, loginId: Long) : List<PlayListInfoItem> {
        val playListBookList: List<PlayListInfoItem> = ArrayList()
        val sectionWiseData = getSectionWiseThirPartyDataForPlayList(context, userPlayList, loginId)

        if(sectionWiseData.isNotEmpty()) {
            if(!sectionName.isNullOrEmpty()) {
                for (filterValue in PlayListFilterThirdParty.values()) {
                    if (filterValue.value.equals(sectionName, true)) {
                        return sectionWiseData[filterValue] ?: emptyList()
                    }
                }
            }
        }

        return playListBookList
    }

    /**
     * Builds rows for the created and saved sections. Each non-empty section becomes a row that
     * previews at most ten lists, with a count of 0.
     */
    fun generateThirdPartyPlayList(context: Context, playListItems: List<PlayListInfoItem>, loginId: Long) : ArrayList<CategoryItem> {
        val sectionWiseData = getSectionWiseThirPartyDataForPlayList(context, playListItems, loginId)
        val categoryItems: ArrayList<CategoryItem> = ArrayList()

        if(sectionWiseData.size > 0) {
            for (dataValue in sectionWiseData) {

                if (dataValue.value.isNotEmpty()) {
                    val categoryItem = CategoryItem(
                        null, dataValue.value.take(10),
                        dataValue.key.value, dataValue.key.ordinal, null, false,
                        0)
                    categoryItems.add(categoryItem)
                }

                // An empty section whose key value equals the PlayListFilter.MY_LISTS value gets
                // an empty row carrying the CREATED_LIST label and ordinal.
                if (dataValue.value.isEmpty() && dataValue.key.value.equals(PlayListFilter.MY_LISTS.value)) {

                    val categoryItem = CategoryItem(
                        null, ArrayList(),
                        PlayListFilterThirdParty.CREATED_LIST.value, PlayListFilterThirdParty.CREATED_LIST.ordinal,
                        null, false, 0)
                    categoryItems.add(categoryItem)
                }
            }
            categoryItems.sortBy { it.order }
        }

        return categoryItems
    }

    /**
     * Classifies library books from locally stored state. Download membership is checked on its
     * own, so a book can appear in DOWNLOADED and also in one of the other three sections. A
     * manual finish mark wins over progress. Stored progress is on a 0–100 scale and is compared
     * exactly: read 40 with listen 100 is finished, read 99.9 is continue, and 0/0 or no stored
     * progress is get started.
     */
    private fun getSectionWiseData(context: Context, libraryBooks: List<BooksItem>) : HashMap<LibraryFilter, List<BooksItem>> {

        val allValues = hashMapOf<LibraryFilter, List<BooksItem>>()

        val getStarted = ArrayList<BooksItem>()
        val continueValue = ArrayList<BooksItem>()
        val finished = ArrayList<BooksItem>()
        val downloadedBooks = ArrayList<BooksItem>()

        val userAccountPrefsHelper = UserAccountPrefsHelper.getInstance(context)
        for (book in libraryBooks) {

            // Every sort below relies on this value, so it has to be set before the books are
            // grouped.
            book.updateAtTimeInMilliSec = AppUtils.convertIso8601ToMilliSeconds(book.updatedAt, AppUtils.ISO_TIME_FORMAT_WITH_MILLI_SEC)

            val progress = userAccountPrefsHelper.getProgressForLibBook(book.objectId)
            val isFinishedManually = userAccountPrefsHelper.isBookMarkedAsFinished(book.objectId)

            if (userAccountPrefsHelper.isBookInDownloads(book.objectId)) {
                downloadedBooks.add(book)
            }

            if (isFinishedManually) {
                finished.add(book)
            } else if (progress != null) {

                if (progress.readProgress == 100.0f || progress.listenProgress == 100.0f) {
                    finished.add(book)
                } else if (progress.readProgress > 0.0f || progress.listenProgress > 0.0f) {
                    continueValue.add(book)
                } else {
                    getStarted.add(book)
                }

            } else {
                getStarted.add(book)
            }
        }

        // Each section is sorted newest first by its parsed update time.
        if(continueValue.isNotEmpty()) {
            continueValue.sortByDescending { it.updateAtTimeInMilliSec }
        }

        if(getStarted.isNotEmpty()) {
            getStarted.sortByDescending { it.updateAtTimeInMilliSec }
        }

        if(downloadedBooks.isNotEmpty()) {
            downloadedBooks.sortByDescending { it.updateAtTimeInMilliSec }
        }

        if(finished.isNotEmpty()) {
            finished.sortByDescending { it.updateAtTimeInMilliSec }
        }

        // All four keys are always set, even to empty lists, so a lookup by any LibraryFilter
        // finds a list.
        allValues[LibraryFilter.CONTINUE] = continueValue
        allValues[LibraryFilter.GET_STARTED] = getStarted
        allValues[LibraryFilter.DOWNLOADED] = downloadedBooks
        allValues[LibraryFilter.FINISHED] = finished

        return allValues
    }

    /**
     * Has no DOWNLOADED section. When subscribed it applies the same local-pref rules as
     * getSectionWiseData. Otherwise it uses the book's server progress, where a true
     * mark_as_finished wins, and the Read and other entries are combined into one BookProgress.
     */
    fun getSectionWiseThirdPartyLibraryData(context: Context, libraryBooks: List<BooksItem>, isSubscribed: Boolean) : HashMap<LibraryFilterThirdParty, List<BooksItem>> {

        val allValues = hashMapOf<LibraryFilterThirdParty, List<BooksItem>>()

        val getStarted = ArrayList<BooksItem>()
        val continueValue = ArrayList<BooksItem>()
        val finished = ArrayList<BooksItem>()

        val userAccountPrefsHelper = UserAccountPrefsHelper.getInstance(context)
        for (book in libraryBooks) {

            book.updateAtTimeInMilliSec = AppUtils.convertIso8601ToMilliSeconds(book.updatedAt, AppUtils.ISO_TIME_FORMAT_WITH_MILLI_SEC)

            if(isSubscribed) {
                val progress = userAccountPrefsHelper.getProgressForLibBook(book.objectId)
                val isFinishedManually = userAccountPrefsHelper.isBookMarkedAsFinished(book.objectId)

                if (isFinishedManually) {
                    finished.add(book)
                } else if (progress != null) {

                    if (progress.readProgress == 100.0f || progress.listenProgress == 100.0f) {
                        finished.add(book)
                    } else if (progress.readProgress > 0.0f || progress.listenProgress > 0.0f) {
                        continueValue.add(book)
                    } else {
                        getStarted.add(book)
                    }

                } else {
                    getStarted.add(book)
                }

            } else {
                // Without a subscription the progress comes from the server data of the book
                val bookProgress = BookProgress()
                // mark_as_finished is compared with true, so a null flag does not count as
                // finished.
                if(book.progress != null && book.progress!!.mark_as_finished == true) {
                    finished.add(book)
                } else {

                    val listSize = book.progress?.progress?.size ?: 0
                    if (listSize > 0 && book.progress != null) {

                        // An entry whose type equals "Read" exactly, with matching case, sets
                        // readProgress, and any other type sets listenProgress. A later entry of
                        // the same kind overwrites an earlier one. For example, [Read 0.3, Listen
                        // 0.8] gives read 0.3 and listen 0.8, which lands in IN_PROGRESS.
                        for (progressItem in book.progress!!.progress) {
                            if (progressItem.bookProgressType.equals("Read")) {
                                bookProgress.bookProgressType = progressItem.bookProgressType
                                bookProgress.readProgress = progressItem.bookProgress
                            } else {
                                bookProgress.bookProgressType = progressItem.bookProgressType
                                bookProgress.listenProgress = progressItem.bookProgress
                            }
                        }

                        // Server progress is a fraction; scaled by 100 it counts as finished when it
                        // rounds to 100, as in getFinishedBookCount. For example, 0.5f counts as in
                        // progress.
                        if ((bookProgress.readProgress * 100).roundToInt() == 100 || (bookProgress.listenProgress * 100).roundToInt() == 100) {
                            finished.add(book)
                        } else if (bookProgress.readProgress > 0.0f || bookProgress.listenProgress > 0.0f) {
                            continueValue.add(book)
                        } else {
                            getStarted.add(book)
                        }

                    } else {
                        getStarted.add(book)
                    }
                }
            }
        }

        // Sorted newest first, as in the library classification.
        if(continueValue.isNotEmpty()) {
            continueValue.sortByDescending { it.updateAtTimeInMilliSec }
        }

        if(getStarted.isNotEmpty()) {
            getStarted.sortByDescending { it.updateAtTimeInMilliSec }
        }

        if(finished.isNotEmpty()) {
            finished.sortByDescending { it.updateAtTimeInMilliSec }
        }

        // All three keys are always present, so name lookups never miss a known filter.
        allValues[LibraryFilterThirdParty.IN_PROGRESS] = continueValue
        allValues[LibraryFilterThirdParty.YET_TO_START] = getStarted
        allValues[LibraryFilterThirdParty.FINISHED] = finished

        return allValues
    }

    /**
     * Counts finished books using only the manual finish mark and the book's server progress;
     * local pref progress is not consulted. Like the classifiers, it writes updateAtTimeInMilliSec
     * on each book passed in.
     */
    fun getFinishedBookCount(context: Context, libraryBooks: List<BooksItem>) : Int {

        val finished = ArrayList<BooksItem>()

        for (book in libraryBooks) {
            book.updateAtTimeInMilliSec = AppUtils.convertIso8601ToMilliSeconds(book.updatedAt, AppUtils.ISO_TIME_FORMAT_WITH_MILLI_SEC)

            val isFinishedManually = UserAccountPrefsHelper.getInstance(context).isBookMarkedAsFinished(book.objectId)

            if (isFinishedManually) {
                finished.add(book)
            } else {
                val bookProgress = BookProgress()
                val listSize = book.progress?.progress?.size ?: 0

                if (listSize > 0 && book.progress != null) {

                    for (progressItem in book.progress!!.progress) {
                        if (progressItem.bookProgressType.equals("Read")) {
                            bookProgress.bookProgressType = progressItem.bookProgressType
                            bookProgress.readProgress = progressItem.bookProgress
                        } else {
                            bookProgress.bookProgressType = progressItem.bookProgressType
                            bookProgress.listenProgress = progressItem.bookProgress
                        }
                    }

                    // The server's fraction is scaled by 100 before rounding, so 0.995f becomes 100
                    // and counts as finished, while 0.994f becomes 99 and does not.
                    if ((bookProgress.readProgress * 100).roundToInt() == 100 || (bookProgress.listenProgress * 100).roundToInt() == 100) {
                        finished.add(book)
                    }
                }
            }
        }

        return finished.size
    }

    /**
     * Puts each list in CREATED_LIST when its loginId equals the given loginId, and in SAVED_LIST
     * otherwise. Both sections are sorted newest first and both keys are always set.
     */
    fun getSectionWiseThirPartyDataForPlayList(context: Context, listItems: List<PlayListInfoItem>, loginId: Long) : HashMap<PlayListFilterThirdParty, List<PlayListInfoItem>> {
        val sectionData = hashMapOf<PlayListFilterThirdParty, List<PlayListInfoItem>>()

        val myLists = ArrayList<PlayListInfoItem>()
        val savedLists = ArrayList<PlayListInfoItem>()

        for (playList in listItems) {
            playList.updateAtTimeInMilliSec = AppUtils.convertIso8601ToMilliSeconds(playList.updatedAt,
                AppUtils.ISO_TIME_FORMAT_WITH_MILLI_SEC)

            if (playList.loginId == loginId) {
                myLists.add(playList)
            } else {
                savedLists.add(playList)
            }
        }

        if (myLists.isNotEmpty()) {
            myLists.sortByDescending { it.updateAtTimeInMilliSec }
        }

        if (savedLists.isNotEmpty()) {
            savedLists.sortByDescending { it.updateAtTimeInMilliSec }
        }

        sectionData[PlayListFilterThirdParty.CREATED_LIST] = myLists
        sectionData[PlayListFilterThirdParty.SAVED_LIST] = savedLists

        return sectionData
    }

    /**
     * Classifies the user's playlists. DOWNLOADED and MY_LISTS are decided separately from
     * progress, so a single list can sit in up to three sections. Among the progress sections, the
     * finish mark wins, then stored progress, and then the like status decides GET_STARTED.
     */
    private fun getSectionWiseDataForPlayList(context: Context, userPlayList: List<PlayListInfoItem>) : HashMap<PlayListFilter, List<PlayListInfoItem>> {

        val sectionData = hashMapOf<PlayListFilter, List<PlayListInfoItem>>()

        val myLists = ArrayList<PlayListInfoItem>()
        val getStarted = ArrayList<PlayListInfoItem>()
        val continueValue = ArrayList<PlayListInfoItem>()
        val finished = ArrayList<PlayListInfoItem>()
        val downloaded = ArrayList<PlayListInfoItem>()

        val userAccountPrefsHelper = UserAccountPrefsHelper.getInstance(context)
        for (playList in userPlayList) {

            playList.updateAtTimeInMilliSec = AppUtils.convertIso8601ToMilliSeconds(playList.updatedAt,
                AppUtils.ISO_TIME_FORMAT_WITH_MILLI_SEC)

            val progress = userAccountPrefsHelper.getProgressForPlayList(playList.listId)

            if(userAccountPrefsHelper.isListIsInDownloads(playList.listId)) {
                downloaded.add(playList)
            }

            if (UserAccountPrefsHelper.getInstance(context)
                    .isListMarkedAsFinished(playList.listId)
            ) {
                finished.add(playList)
            } else if (progress != null) {

                // playListProgress is a fraction, so it is scaled by 100 and rounded; 0.996
                // becomes 100 and 0.994 becomes 99.
                val listenProgress = progress.playListProgress * 100
                val progressPercentage = listenProgress.roundToInt()
                // A null result from the conversion becomes an empty string, so
                // isBeforeTheFirstDate always receives two strings in the same pattern.
                val updatedDate = AppUtils.convertMilliSecToDate(playList.updateAtTimeInMilliSec/1000, AppUtils.ISO_TIME_FORMAT_WITH_SEC_UTC)
                    ?: ""
                // DateFormat.format takes milliseconds, so the stored local time is multiplied by
                // 1000 before formatting.
                val localDate = (progress.localPrefTimeInMill * 1000)
                val date = DateFormat.format(AppUtils.ISO_TIME_FORMAT_WITH_SEC_UTC, localDate)
                val isOlderDate = AppUtils.isBeforeTheFirstDate(date.toString(), updatedDate)

                // A list counts as finished only when it rounds to 100 and either the date check
                // passes or the stored audio duration equals the list's totalTitlesAudioTime. Any
                // other non-negative percentage, including 0 or a 100 that fails these checks,
                // goes to CONTINUE. Only a negative value falls through to the like test.
                if (progressPercentage == 100 && (isOlderDate || progress.totalAudioDuration == playList.totalTitlesAudioTime)) {
                    finished.add(playList)
                } else if (progressPercentage >= 0.0f) {
                    continueValue.add(playList)
                } else if (playList.likeStatus) {
                    getStarted.add(playList)
                }

            } else if (playList.likeStatus) {
                getStarted.add(playList)
            }

            // A list joins MY_LISTS only when the prefs hold a non-empty email and the list's
            // loginId equals the stored account id.
            if(userAccountPrefsHelper.getEmailFromAccount().isNotEmpty()) {
                val loginId = playList.loginId
                val userAccountData = userAccountPrefsHelper.userAccount

                if (loginId == userAccountData?.id) {
                    myLists.add(playList)
                }
            }
        }

        if (myLists.isNotEmpty()) {
            myLists.sortByDescending { it.updateAtTimeInMilliSec }
        }

        if (continueValue.isNotEmpty()) {
            continueValue.sortByDescending { it.updateAtTimeInMilliSec }
        }

        if (getStarted.isNotEmpty()) {
            getStarted.sortByDescending { it.updateAtTimeInMilliSec }
        }

        if (downloaded.isNotEmpty()) {
            downloaded.sortByDescending { it.updateAtTimeInMilliSec }
        }

        if (finished.isNotEmpty()) {
            finished.sortByDescending { it.updateAtTimeInMilliSec }
        }

        // All five keys are always set, which generateCategoriesWithPlayListFilters relies on to
        // see an empty MY_LISTS entry.
        sectionData[PlayListFilter.MY_LISTS] = myLists
        sectionData[PlayListFilter.CONTINUE] = continueValue
        sectionData[PlayListFilter.GET_STARTED] = getStarted
        sectionData[PlayListFilter.DOWNLOADED] = downloaded
        sectionData[PlayListFilter.FINISHED] = finished

        return sectionData
    }

    /**
     * Maps the response's created and liked card lists to their CARDSPROFILE keys. The lists are
     * put in by reference, so changes to them show in the response too.
     */
    fun createdLikedCardsMapping(createdLikedCards: LikedCreatedCardResponse) : HashMap<CARDSPROFILE, ArrayList<CardsItem>> {
        val sectionData = hashMapOf<CARDSPROFILE, ArrayList<CardsItem>>()
        sectionData[CARDSPROFILE.CREATEDCARDS] = createdLikedCards.created_cards
        sectionData[CARDSPROFILE.LIKEDCARDS] = createdLikedCards.liked_cards

        return sectionData
    }

    /**
     * Makes one LikedCreatedCardResponse for each non-empty card group. It carries the cards, an
     * empty second list, 0, and the key's value and ordinal, and the results are sorted by that
     * ordinal. With no liked cards, only the created group is returned.
     */
    fun generateSpecifiedSectionForCards(createdLikedCards: LikedCreatedCardResponse) : ArrayList<LikedCreatedCardResponse> {
        val sectionWiseData = createdLikedCardsMapping(createdLikedCards)

        val cardsItems: ArrayList<LikedCreatedCardResponse> = ArrayList()

        if(sectionWiseData.size > 0) {
            for (dataValue in sectionWiseData) {
                if (dataValue.value.isNotEmpty()) {
                    val cardItem = LikedCreatedCardResponse(
                        dataValue.value,
                        ArrayList(),
                        0,
                        dataValue.key.value,
                        dataValue.key.ordinal)
                    cardsItems.add(cardItem)
                }
            }
            cardsItems.sortBy { it.order }
        }

        return cardsItems
    }

    /**
     * Walks every suggestion in every chapter of every book and returns true at the first one
     * whose content equals the given text exactly, or false when none does.
     */
    fun isThereInSuggestionsList(content: String, bookSuggestions: BookSuggestions): Boolean {
        var isPresent = false
        for (book in bookSuggestions.books) {
            for (chapter in book.chapters) {
                for (suggestion in chapter.suggestions) {
                    if (suggestion.content == content) {
                        return true
                    }
                }
            }
        }
        return isPresent
    }

    /**
     * isShowAll 0 gives a preview and any other value gives the full filtered set. Suggestions
     * match when card_type equals labelValue exactly. Books with no match are dropped, and the
     * kept Book and Chapter objects are new, with the book id and title copied. Every path returns
     * a BookSuggestions and never null.
     */
    fun filterSuggestionArrayList(bookSuggestionsParam: BookSuggestions, isShowAll: Int, labelValue: String): BookSuggestions? {
        val responseList = ArrayList<Book>()
        if (isShowAll == 0){
            // Preview: at most four matching suggestions per book, merged into one unnamed chapter
            for (book in bookSuggestionsParam.books){
                val bookList = ArrayList<Chapter>()
                val suggestionList = ArrayList<Suggestions>()
                var isSuggestionAvailable = false
                for (chapter in book.chapters){
                    for (suggestion in chapter.suggestions) {
                        if (suggestion.card_type.equals(labelValue)){
                            // The cap of four counts across all chapters of one book. Chapters
                            // with 3 and 2 matches yield the first 3 plus the first of the second
                            // chapter.
                            if (suggestionList.size < 4){
                                suggestionList.add(suggestion)
                            }
                        }
                    }
                    isSuggestionAvailable = suggestionList.isNotEmpty()
                }
                if (suggestionList.isNotEmpty()){
                    // The placeholder constructor arguments are replaced by the assignments that
                    // follow.
                    val newChapter = Chapter("", listOf())
                    newChapter.chapter_name = ""
                    newChapter.suggestions = suggestionList
                    bookList.add(newChapter)
                }
                if (bookList.isNotEmpty()){
                    val newBook = Book("", listOf(), "")
                    newBook.book_id = book.book_id
                    newBook.title = book.title
                    newBook.chapters = bookList
                    responseList.add(newBook)
                }
            }
            // With no matching books, the result is an empty BookSuggestions rather than null.
            if (responseList.isNotEmpty()){
                return if (responseList.size > 0) {
                    val bookSuggestions = BookSuggestions("", listOf())
                    bookSuggestions.books = responseList
                    bookSuggestions
                }else {
                    BookSuggestions("", listOf())
                }
            }else {
                return BookSuggestions("", listOf())
            }
    }else {
        // Full mode keeps each chapter and its name, with no cap. Chapters without a match are
        // dropped, and so are books left with no chapters.
        for (book in bookSuggestionsParam.books){
            val bookList = ArrayList<Chapter>()
            for (chapter in book.chapters){
                val suggestionList = ArrayList<Suggestions>()
                for (suggestion in chapter.suggestions) {
                    if (suggestion.card_type.equals(labelValue)){
                        suggestionList.add(suggestion)
                    }
                }
                if (suggestionList.isNotEmpty()){
                    val newChapter = Chapter("", listOf())
                    newChapter.chapter_name = chapter.chapter_name
                    newChapter.suggestions = suggestionList
                    bookList.add(newChapter)
                }
            }
            if (bookList.isNotEmpty()){
                val newBook = Book("", listOf(), "")
                newBook.book_id = book.book_id
                newBook.title = book.title
                newBook.chapters = bookList
                responseList.add(newBook)
            }
        }
        return if (responseList.isNotEmpty()){
            if (responseList.size > 0) {
                val bookSuggestions = BookSuggestions("", listOf())
                bookSuggestions.books = responseList
                bookSuggestions
            }else {
                BookSuggestions("", listOf())
            }
        }else {
            BookSuggestions("", listOf())
        }
    }
    }
}
