/*
 * Runs the screen for adding titles to one playlist, with a tab strip for suggested or searched
 * titles, trending titles and recently read titles, all shown in a single shared list adapter.
 * initGUI reads the playlist from the intent, starts the trending and recently read fetches, and
 * registers observers for the search, trending, recently read, add-to-list and network LiveData.
 * Each response goes through processResponse, which caches it per tab and then redraws whichever
 * tab is selected. A title is added either directly through PlayListOverviewViewModel or via
 * BookOverViewActivity for a result. Both paths first record selectedBookItem and selectedItemPos,
 * which the add observer and onActivityResult later read to update that row.
 */
package co.oblatia.android.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.SearchTabsRecyclerAdapter
import co.oblatia.android.adapter.SuggestedBooksForListAdapter
import co.oblatia.android.helper.DebouncingQueryTextListener
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.getJsonExtra
import co.oblatia.android.helper.putExtraJson
import co.oblatia.android.helper.setMargins
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.model.SearchResponse
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.utils.PlayListSearchTabs
import co.oblatia.android.viewmodel.PlayListOverviewViewModel
import co.oblatia.android.viewmodel.SearchViewModel

/**
 * Holds the last response for each tab, so switching tabs redraws from cache and sends no new
 * request.
 */
class AddTitlesActivity : BaseActivityWithAudioPlayer() {

    private var searchResponse: SearchResponse? = null
    private var trendingTitlesResponse: SearchResponse? = null
    private var recentlyReadTitlesResponse: SearchResponse? = null
    /**
     * Never changes in this class, so both the trending and the recently read requests are sent
     * with offset 0.
     */
    private var offsetLimit = 0
    private lateinit var viewModel: SearchViewModel
    private lateinit var suggestedBooksAdapter: SuggestedBooksForListAdapter
    /**
     * Set by both click callbacks before the add request or the overview screen starts, and read
     * when the result comes back.
     */
    private var selectedBookItem: BooksItem? = null
    private var currentPlayListInfo: PlayListInfoItem? = null
    /**
     * Falls back to 0L when the intent has no playlist extra or the playlist has no listId.
     */
    private var currentListId: Long = 0L
    /**
     * Request codes for BookOverViewActivity. onActivityResult treats only this code as an add,
     * and any other code as a removal.
     */
    val ADD_TO_LIST_REQ_CODE = 10
    /**
     * -1 means no row has been chosen yet. addToListObserver skips updating the adapter in that
     * case.
     */
    private var selectedItemPos: Int = -1
    val REMOVE_FROM_LIST_REQ_CODE = 11
    private lateinit var playListOverviewViewModel: PlayListOverviewViewModel
    /**
     * Stays false until networkLiveData emits its first value, so the offline toast can appear
     * before then.
     */
    private var isConnectedToNetwork: Boolean = false
    private lateinit var searchTabsRecyclerAdapter: SearchTabsRecyclerAdapter

    /**
     * On RESULT_OK, toggles the last viewed title in the adapter: it is added for
     * ADD_TO_LIST_REQ_CODE (10) and removed for REMOVE_FROM_LIST_REQ_CODE (11). An empty object id
     * is passed when no title was recorded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            suggestedBooksAdapter.addOrRemoveTitleObjectId(
                selectedBookItem?.objectId ?: "", selectedItemPos,
                (requestCode == ADD_TO_LIST_REQ_CODE)
            )
        }
    }

    /**
     * Returns RESULT_OK on every back press, including the close icon, which routes through here.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    /**
     * The adapter must exist before the intent extras are read, because its existing ids are
     * filled from the playlist. LiveData gives a new observer its latest value, so a fetch that
     * finishes before observe is called still reaches the observers below.
     */
    override fun initGUI() {
        findViewById<RecyclerView>(R.id.searchTabsRecyclerView).apply {
            val layoutManager =
                LinearLayoutManager(this@AddTitlesActivity, LinearLayoutManager.HORIZONTAL, false)
            setLayoutManager(layoutManager)
            val tabsList = ArrayList<String>()
            // Tabs are added in enum order, so a tab's position equals its PlayListSearchTabs
            // ordinal, and the code compares the two throughout.
            for (tab in PlayListSearchTabs.values()) {
                tabsList.add(tab.value)
            }
            searchTabsRecyclerAdapter = SearchTabsRecyclerAdapter(tabsList, ontabClickListener)
            adapter = searchTabsRecyclerAdapter

        }
        // The list first shows the suggested books from the session, before any response arrives.
        val suggestedBooks = SessionManagerHelper.getInstance().suggestedBooks
        suggestedBooksAdapter =
            SuggestedBooksForListAdapter(suggestedBooks, emptyList(), onSuggestedTitleClickListener)
        findViewById<RecyclerView>(R.id.suggestedTitlesRecyclerView).apply {
            this.layoutManager =
                LinearLayoutManager(this@AddTitlesActivity, LinearLayoutManager.VERTICAL, false)
            adapter = suggestedBooksAdapter
        }
        playListOverviewViewModel =
            ViewModelProvider(this).get(PlayListOverviewViewModel::class.java)
        // The playlist arrives as JSON under "list_name", the same key this screen uses when it
        // opens BookOverViewActivity.
        intent.extras?.let {
            currentPlayListInfo = intent.getJsonExtra<PlayListInfoItem>(
                "list_name",
                PlayListInfoItem::class.java
            )
            currentListId = currentPlayListInfo?.listId ?: 0L
            // Gives the adapter the titles already in the playlist, so it can tell them apart from
            // titles that can still be added.
            suggestedBooksAdapter.updateExistingTitleObjectIds(
                currentPlayListInfo?.bookObjectIds ?: arrayListOf()
            )
        }
        viewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
        playListOverviewViewModel.addTitleToListResponse.observe(this, addToListObserver)
        findViewById<AppCompatTextView>(R.id.searchCancel).setOnClickListener {
            AppUtils.hideSoftKeyBoard(this@AddTitlesActivity, it)
            findViewById<SearchView>(R.id.searchInSuggestedList).clearFocus()
        }
        // The offline toast appears on any focus change, whether focus is gained or lost. The
        // cancel text is visible only while the search field has focus.
        findViewById<SearchView>(R.id.searchInSuggestedList).setOnQueryTextFocusChangeListener { view, hasFocus ->
            if (!isConnectedToNetwork) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
            findViewById<AppCompatTextView>(R.id.searchCancel)?.visibility =
                if (hasFocus) View.VISIBLE else View.GONE
        }
        registerSearchListener()
        // Trending and recently read titles are both requested once here, with the same limit and
        // offset. Later tab switches only read the cached responses.
        viewModel.getTrendingTitles(
            AppConstants.BOOKS_LIMIT,
            offsetLimit,
            AppConstants.SEARCH_SOURCE_LIST
        )
        viewModel.getRecentlyReadTitles(AppConstants.BOOKS_LIMIT, offsetLimit)
        SessionManagerHelper.getInstance().networkLiveData.observe(
            this,
            searchNetworkObserver
        )
        viewModel.searchResponse.observe(this, searchResponseObserver)
        viewModel.trendingTitlesResponse.observe(this, trendingTitlesResponseObserver)
        viewModel.recentlyReadTitlesResponse.observe(this, recentReadTitlesResponseObserver)
        findViewById<AppCompatImageView>(R.id.actionCloseIcon).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Switching tabs moves the highlight, drops search focus and redraws from the cache for that
     * tab without fetching again.
     */
    private val ontabClickListener = object : SearchTabsRecyclerAdapter.OnTabClickListener {
        override fun onTabClick(tabPos: Int) {
            searchTabsRecyclerAdapter.updateSelectedTabItem(tabPos)
            findViewById<SearchView>(R.id.searchInSuggestedList).clearFocus()
            updateTabSpecificData(tabPos)
        }

    }

    private val onSuggestedTitleClickListener =
        object : SuggestedBooksForListAdapter.OnSuggestedTitleClickListener {
            // The position and item are stored before the request, so addToListObserver can mark
            // the correct row once the server replies. Missing playlist info sends empty names.
            override fun onTitleAdded(booksItem: BooksItem, position: Int) {
                selectedItemPos = position
                selectedBookItem = booksItem
                playListOverviewViewModel.addBookToPlayList(
                    booksItem.bookId, booksItem.objectId, booksItem.title,
                    booksItem.authorName,
                    currentPlayListInfo?.listName ?: "",
                    currentPlayListInfo?.listOwnerName ?: "", currentListId
                )
            }

            // Copies the adapter's current object ids into the playlist before sending it, so the
            // overview screen sees titles added on this screen. The request code depends on
            // membership: a title already in the list gets REMOVE_FROM_LIST_REQ_CODE, which later
            // makes onActivityResult remove it from the adapter.
            override fun onSuggestedTitleViewed(booksItem: BooksItem, position: Int) {
                selectedItemPos = position
                selectedBookItem = booksItem
                SessionManagerHelper.getInstance().intentExtraBookObj = booksItem
                val bookOverViewIntent = Intent(this@AddTitlesActivity, BookOverViewActivity::class.java)
                val bookObjectList = suggestedBooksAdapter.bookObjectIds
                currentPlayListInfo?.bookObjectIds = ArrayList(bookObjectList)
                bookOverViewIntent.putExtraJson(
                    "list_name",
                    currentPlayListInfo ?: ""
                )
                bookOverViewIntent.putExtra(
                    "extra_source",
                    "Suggested Titles"
                )
                bookOverViewIntent.putExtra(
                    "is_owner_of_list",
                    true
                )
                bookOverViewIntent.putExtra(
                    "list_id",
                    currentListId
                )
                val requestCode =
                    if (bookObjectList.contains(booksItem.objectId)) REMOVE_FROM_LIST_REQ_CODE else ADD_TO_LIST_REQ_CODE
                startActivityForResult(
                    bookOverViewIntent,
                    requestCode
                )
            }
        }

    /**
     * Search text is debounced before a search runs. Empty text resets to suggested books on the
     * UI thread instead of searching, and a submitted query only clears focus.
     */
    private fun registerSearchListener() {
        val debouncingQueryTextListener = DebouncingQueryTextListener(
            this@AddTitlesActivity.lifecycle,
            { newText ->
                if (newText.isNullOrEmpty()) {
                    runOnUiThread {
                        updateNoSearchResultsUi()
                    }
                    return@DebouncingQueryTextListener
                }
                viewModel.performSearch(newText, AppConstants.SEARCH_SOURCE_LIST)
            },
            { query ->
                findViewById<SearchView>(R.id.searchInSuggestedList).clearFocus()
            })
        findViewById<SearchView>(R.id.searchInSuggestedList).setOnQueryTextListener(
            debouncingQueryTextListener
        )
    }

    /**
     * Acts only while the search box is still empty and the device is online. It feeds the
     * session's suggested books through processResponse as a SUGGESTED response, then resets the
     * query without submitting it and drops focus.
     */
    private fun updateNoSearchResultsUi() {
        val currentSearchQuery = findViewById<SearchView>(R.id.searchInSuggestedList).query
        if (currentSearchQuery.isNullOrEmpty() && isConnectedToNetwork) {
            processResponse(
                SearchResponse(
                    SessionManagerHelper.getInstance().suggestedBooks
                ), PlayListSearchTabs.SUGGESTED.ordinal
            )
            if (findViewById<SearchView>(R.id.searchInSuggestedList).query.isNullOrEmpty()) {
                findViewById<SearchView>(R.id.searchInSuggestedList).setQuery("", false)
            }
            findViewById<SearchView>(R.id.searchInSuggestedList).clearFocus()
        }
    }

    /**
     * Requesting shows the loader in place of the list. Success goes through processResponse as
     * the SUGGESTED tab. Failure shows the session's suggested books, whichever tab is selected.
     */
    private val searchResponseObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {
                findViewById<View>(R.id.searchFragLoadingView)
                    .findViewById<AppCompatTextView>(R.id.loaderGifMessage)?.visibility =
                    View.VISIBLE
                AppUtils.updateLoaderImage(
                    this,
                    findViewById<View>(R.id.searchFragLoadingView)
                        .findViewById(R.id.loaderImage)
                )
                findViewById<View>(R.id.searchFragLoadingView).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.suggestedTitlesRecyclerView).visibility = View.GONE
            }
            is IRNetworkResult.Success -> {
                // If the body is not a SearchResponse, the cast gives null and processResponse
                // returns without changing any view.
                processResponse(
                    it.response.body() as? SearchResponse,
                    PlayListSearchTabs.SUGGESTED.ordinal
                )
            }
            is IRNetworkResult.Failure -> {
                val suggestedBooks = SessionManagerHelper.getInstance().suggestedBooks
                suggestedBooksAdapter.updateDataSet(suggestedBooks)
                findViewById<View>(R.id.searchFragLoadingView).visibility = View.GONE
                findViewById<RecyclerView>(R.id.suggestedTitlesRecyclerView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Follows the same pattern as the search observer, but a success is cached under
     * TRENDING_TITLES.
     */
    private val trendingTitlesResponseObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {
                findViewById<View>(R.id.searchFragLoadingView)
                    .findViewById<AppCompatTextView>(R.id.loaderGifMessage)?.visibility =
                    View.VISIBLE
                AppUtils.updateLoaderImage(
                    this,
                    findViewById<View>(R.id.searchFragLoadingView).findViewById(R.id.loaderImage)
                )
                findViewById<View>(R.id.searchFragLoadingView).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.suggestedTitlesRecyclerView).visibility = View.GONE
            }
            is IRNetworkResult.Success -> {
                processResponse(
                    it.response.body() as? SearchResponse,
                    PlayListSearchTabs.TRENDING_TITLES.ordinal
                )
            }
            is IRNetworkResult.Failure -> {
                val suggestedBooks = SessionManagerHelper.getInstance().suggestedBooks
                suggestedBooksAdapter.updateDataSet(suggestedBooks)
                findViewById<View>(R.id.searchFragLoadingView).visibility = View.GONE
                findViewById<RecyclerView>(R.id.suggestedTitlesRecyclerView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Follows the same pattern as the search observer, but a success is cached under
     * RECENTLY_READ.
     */
    private val recentReadTitlesResponseObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {
                findViewById<View>(R.id.searchFragLoadingView)
                    .findViewById<AppCompatTextView>(R.id.loaderGifMessage)?.visibility =
                    View.VISIBLE
                AppUtils.updateLoaderImage(
                    this,
                    findViewById<View>(R.id.searchFragLoadingView).findViewById(R.id.loaderImage)
                )
                findViewById<View>(R.id.searchFragLoadingView).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.suggestedTitlesRecyclerView).visibility = View.GONE
            }
            is IRNetworkResult.Success -> {
                processResponse(
                    it.response.body() as? SearchResponse,
                    PlayListSearchTabs.RECENTLY_READ.ordinal
                )
            }
            is IRNetworkResult.Failure -> {
                val suggestedBooks = SessionManagerHelper.getInstance().suggestedBooks
                suggestedBooksAdapter.updateDataSet(suggestedBooks)
                findViewById<View>(R.id.searchFragLoadingView).visibility = View.GONE
                findViewById<RecyclerView>(R.id.suggestedTitlesRecyclerView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Keeps isConnectedToNetwork current for the focus toast and updateNoSearchResultsUi, and
     * swaps the no-network layout with the list.
     */
    private val searchNetworkObserver =
        Observer<Boolean> {
            isConnectedToNetwork = it
            if (it == true) {
                findViewById<View>(R.id.noNetworkLayout).visibility = View.GONE
                findViewById<RecyclerView>(R.id.suggestedTitlesRecyclerView).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.noNetworkLayout).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.suggestedTitlesRecyclerView).visibility = View.GONE
            }
        }

    /**
     * A null response leaves every view unchanged. Otherwise the response is cached for tabPos,
     * and the tab that is currently selected is redrawn, not tabPos. For example, a trending
     * response that arrives while Suggested is selected is only cached.
     */
    private fun processResponse(searchResponse: SearchResponse?, tabPos: Int) {
        if (searchResponse == null) return
        findViewById<View>(R.id.searchFragLoadingView).visibility = View.GONE
        findViewById<RecyclerView>(R.id.suggestedTitlesRecyclerView).visibility = View.VISIBLE

        val searchResponseBooks = searchResponse.books

        if (tabPos == PlayListSearchTabs.SUGGESTED.ordinal) {
            this.searchResponse = searchResponse
            if (searchResponseBooks.isNullOrEmpty()) {
                SessionManagerHelper.getInstance().suggestedBooks
            }
        } else if (tabPos == PlayListSearchTabs.TRENDING_TITLES.ordinal) {
            // The search bar is hidden here even when Suggested is selected, but the redraw below
            // makes it visible again for that tab.
            findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE
            this.trendingTitlesResponse = searchResponse
        } else if (tabPos == PlayListSearchTabs.RECENTLY_READ.ordinal) {
            findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE
            this.recentlyReadTitlesResponse = searchResponse
        }
        updateTabSpecificData(searchTabsRecyclerAdapter.selectedTabPos)
    }

    /**
     * For SUGGESTED, a cached response with no query shows the session's suggestions. Otherwise
     * the results are shown only if the response's query contains the current search text. For
     * example, a response for "harry potter" with "harry" typed shows the results, but with
     * "harrys" typed it shows an empty list. An empty search box counts as contained. Results with
     * no books fall back to the suggestions.
     */
    private fun updateTabSpecificData(tabPos: Int) {
        val bookList: ArrayList<BooksItem>
        if (tabPos == PlayListSearchTabs.SUGGESTED.ordinal) {
            bookList = searchResponse?.books ?: arrayListOf()
            findViewById<LinearLayout>(R.id.searchLayout).visibility = View.VISIBLE
            val suggestedBooks = SessionManagerHelper.getInstance().suggestedBooks
            val query = searchResponse?.query
            if (query.isNullOrEmpty()) {
                suggestedBooksAdapter.updateDataSet(suggestedBooks)
            } else {
                val currentQuery = findViewById<SearchView>(R.id.searchInSuggestedList).query
                if (query?.contains(currentQuery) == true) {
                    val dataSet =
                        if (!bookList.isNullOrEmpty()) bookList else suggestedBooks
                    suggestedBooksAdapter.updateDataSet(dataSet)
                } else {
                    suggestedBooksAdapter.updateDataSet(arrayListOf())
                }
            }
        } else if (tabPos == PlayListSearchTabs.TRENDING_TITLES.ordinal) {
            // With no cached response yet, the loader state set by the Requesting branch is left
            // as it is.
            if (trendingTitlesResponse != null) {
                findViewById<View>(R.id.searchFragLoadingView).visibility = View.GONE
                findViewById<RecyclerView>(R.id.suggestedTitlesRecyclerView).visibility =
                    View.VISIBLE
            }
            bookList = trendingTitlesResponse?.books ?: arrayListOf()
            findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE
            suggestedBooksAdapter.updateDataSet(bookList.ifEmpty { arrayListOf() })
        } else if (tabPos == PlayListSearchTabs.RECENTLY_READ.ordinal) {
            // With no cached response yet, the loader state set by the Requesting branch is left
            // as it is.
            if (recentlyReadTitlesResponse != null) {
                findViewById<View>(R.id.searchFragLoadingView).visibility = View.GONE
                findViewById<RecyclerView>(R.id.suggestedTitlesRecyclerView).visibility =
                    View.VISIBLE
            }
            bookList = recentlyReadTitlesResponse?.books ?: arrayListOf()
            findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE
            suggestedBooksAdapter.updateDataSet(bookList.ifEmpty { arrayListOf() })
        }
    }

    /**
     * Leaves a bottom margin equal to the action bar height while the global player is shown, and
     * zero otherwise.
     */
    override fun onGlobalPlayerState(show: Boolean) {
        var bottomMargin = 0
        if (show)
            bottomMargin = AppUtils.getActionbarHeight(this)
        findViewById<LinearLayout>(R.id.addTitlesParentLayout).setMargins(0, 0, 0, bottomMargin)
    }

    /**
     * A successful reply marks the recorded row as added, if one was recorded, and shows a
     * confirmation toast. A CONFLICT_ERROR_CODE reply shows the server's message only when it is
     * not empty. Any other unsuccessful code shows nothing. A failure shows a generic error toast.
     */
    private val addToListObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {
                // DO nothing
            }
            is IRNetworkResult.Success -> {
                if (it.response.isSuccessful) {
                    if (selectedItemPos != -1) {
                        suggestedBooksAdapter.addOrRemoveTitleObjectId(
                            selectedBookItem?.objectId ?: "", selectedItemPos, true
                        )
                    }
                    Toast.makeText(
                        this,
                        resources.getString(R.string.adding_title_suggested_playlist),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (it.response.code() == NetworkConstants.CONFLICT_ERROR_CODE) {
                    val errorResponse = AppUtils.getErrorMessageFromResponse((it.response))
                    if (errorResponse.isNotEmpty()) {
                        Toast.makeText(
                            this,
                            errorResponse,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            is IRNetworkResult.Failure -> {
                Toast.makeText(
                    this,
                    resources.getString(R.string.oops_error_text),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Layout inflated for this screen.
     */
    override fun getLayoutId(): Int =
        R.layout.add_titles_activity
}
