/*
 * Shows one named section of playlists in a two-column grid. The data comes from one of three
 * places: a third-party profile's lists passed in the intent, pages fetched from a category URL
 * through CategoryViewModel, or the user's stored playlists. In the URL case, LiveData results
 * pass through onSelectedCategoryResult into processCategoriesResponse. That method sets
 * offsetLimit and hasNextSetOfData, which the scroll listener reads to ask loadPlayList for the
 * next page of 100. In stored-playlist mode, onResume rereads the stored lists once a WorkManager
 * job finishes, and it reads viewModel, so initGUI must have assigned viewModel before then.
 */
package co.oblatia.android.activity

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager

import co.oblatia.android.R
import co.oblatia.android.adapter.OnListsClickListener
import co.oblatia.android.adapter.PlayListsRecyclerAdapter
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.helper.LibraryDataHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.putExtraJson
import co.oblatia.android.helper.setMargins
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.itemdecorator.GridItemDecorator
import co.oblatia.android.model.DiscoverResponse
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.ThirdPartyPlayListRecyclerViewAdapter
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.PlayListFilter
import co.oblatia.android.utils.PlayListFilterThirdParty
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CategoryViewModel

import kotlin.math.roundToInt

class PlayListViewAllActivity : BaseActivityWithAudioPlayer() {
    /**
     * An empty URL selects stored-playlist mode. It also decides whether the share icon comes back
     * when search is cancelled.
     */
    private var selectedCategoryUrl: String = ""
    private var selectedCatName: String = ""
    /**
     * The offset of the last page actually requested, which loadPlayList compares against to drop
     * repeated requests.
     */
    private var offsetLimitForRequest: Int = 0
    private lateinit var playListAdapter: PlayListsRecyclerAdapter
    private lateinit var viewModel: CategoryViewModel
    private lateinit var thirdPartyPlayListRecyclerViewAdapter: ThirdPartyPlayListRecyclerViewAdapter
    /**
     * Chooses which adapter is built and attached; when true, playListAdapter is never assigned.
     */
    private var isFromThirdPartyProfile: Boolean = false
    var loginIdThirdParty: Long = 0
    var thirdPartyListViewAll: ArrayList<PlayListInfoItem> = ArrayList()


    /**
     * Registered only in the URL case, so this observer sees no results in either of the other
     * modes.
     */
    private val selectedCategoryObserver = Observer<IRNetworkResult?> {
        onSelectedCategoryResult(it)
    }

    /**
     * Requesting shows the loader. The grid is hidden only while hasNextSetOfData is false (before
     * any full page arrives), so rows already shown stay visible while a later page loads. On
     * Success, a body that is not a DiscoverResponse becomes null and takes the error path in
     * processCategoriesResponse. Every other result is ignored.
     */
    private fun onSelectedCategoryResult(it: IRNetworkResult?) {
        when (it) {
            is IRNetworkResult.Requesting -> {
                findViewById<View>(R.id.categoryFragLoadingView).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.categoryFragRecyclerView).visibility = if (!hasNextSetOfData) View.GONE else View.VISIBLE
                val loaderImg = findViewById<View>(R.id.categoryFragLoadingView).findViewById<IRAppImageView>(R.id.loaderImage)
                AppUtils.updateLoaderImage(this, loaderImg)
                findViewById<View>(R.id.categoryFragLoadingView).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility =
                    View.GONE
            }

            is IRNetworkResult.Success -> {
                processCategoriesResponse(it.response.body() as? DiscoverResponse)
            }
            else -> {}
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.list_selected_category_layout
    }

    /**
     * Read by the scroll listener as a guard against loading more.
     */
    var isLoadingMoreItems = false
    /**
     * Offset of the next page to request, set from each response.
     */
    internal var offsetLimit = 0
    /**
     * True only after a response returned exactly a full page of 100.
     */
    var hasNextSetOfData = false
    override fun initGUI() {
        // Without extras the defaults stand: not third-party and an empty URL, so stored playlists
        // are filtered by an empty section name.
        if (intent.extras != null) {
            isFromThirdPartyProfile = intent.getBooleanExtra("is_from_thirdparty_profile", false)
            // A missing extra becomes an empty list before the cast.
            thirdPartyListViewAll = (intent.getSerializableExtra("ListsData") ?: ArrayList<PlayListInfoItem>())
                    as ArrayList<PlayListInfoItem>
            loginIdThirdParty = intent.getLongExtra("LoginId", 0)
            selectedCatName = intent.getStringExtra("selected_category") ?: ""
            selectedCategoryUrl = intent.getStringExtra("selected_category_url") ?: ""
            findViewById<AppCompatTextView>(R.id.categoryTitleView).text = selectedCatName
        }
        offsetLimit = 0
        // Share and search stay hidden until processCategoriesResponse shows them after the first
        // response.
        findViewById<AppCompatImageView>(R.id.categoryShare).visibility = View.INVISIBLE
        findViewById<AppCompatImageView>(R.id.listCategorySearch).visibility = View.GONE
        viewModel = ViewModelProvider(this)[CategoryViewModel::class.java]

        if (isFromThirdPartyProfile) {
            thirdPartyPlayListRecyclerViewAdapter = ThirdPartyPlayListRecyclerViewAdapter(
                emptyList(),
                PlayListFilterThirdParty.CREATED_LIST.ordinal,
                onListsClickListener
            )
            thirdPartyPlayListRecyclerViewAdapter.isFromSeeAll = true
            // The third-party lists are filtered by section name and login id once, with no
            // network request.
            val filteredList = LibraryDataHelper.getSpecifiedSectionForThirdPartyPlayList(
                this@PlayListViewAllActivity,
                selectedCatName,
                thirdPartyListViewAll,
                loginIdThirdParty
            )
            thirdPartyPlayListRecyclerViewAdapter.updateDataSet(filteredList)
        } else {
            playListAdapter =
                PlayListsRecyclerAdapter(emptyList(), PlayListFilter.GET_STARTED.ordinal, onListsClickListener)
            playListAdapter.isFromSeeAll = true

            // The observer is registered before the first load so the Requesting state reaches the
            // loader.
            if (selectedCategoryUrl.isNotEmpty()) {
                viewModel.selectedCategoryResponse.observe(this, selectedCategoryObserver)
                loadPlayList(offsetLimit)
            } else {
                // Stored playlists are filtered by section name here, and again in onResume after
                // the sync job finishes.
                val playLists = UserAccountPrefsHelper.getInstance(this).userPlayLists
                val filteredList = LibraryDataHelper.getSpecifiedSectionPlayLists(
                    this@PlayListViewAllActivity,
                    selectedCatName,
                    playLists
                )
                playListAdapter.updateDataSet(filteredList)
            }
        }

        // The span count of 2 matches the column count given to GridItemDecorator below.
        val gridLayoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.categoryFragRecyclerView).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.categoryFragRecyclerView).adapter =
            if (isFromThirdPartyProfile) thirdPartyPlayListRecyclerViewAdapter else playListAdapter
        findViewById<RecyclerView>(R.id.categoryFragRecyclerView).addItemDecoration(
            GridItemDecorator(
                resources.getDimension(R.dimen.playlist_grid_spacing).roundToInt(),
                2
            )
        )
        findViewById<RecyclerView>(R.id.categoryFragRecyclerView).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Example: with 100 items, last fully visible position 99, first visible 94 and 6
                // children, 6 + 94 >= 100, so loadPlayList(100) runs.
                val visibleItemCount: Int = gridLayoutManager.childCount
                val totalItemCount: Int = gridLayoutManager.itemCount
                val pastVisibleItems: Int = gridLayoutManager.findFirstVisibleItemPosition()

                if (!isLoadingMoreItems) {
                    if (hasNextSetOfData) {
                        // A page is fetched only when the very last item is fully on screen and a
                        // full page came back last time.
                        if (gridLayoutManager.findLastCompletelyVisibleItemPosition() == totalItemCount - 1) {
                            if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                                // findFirstVisibleItemPosition returns -1
                                // (RecyclerView.NO_POSITION) when nothing is laid out, which skips
                                // the load.
                                if (pastVisibleItems >= 0) {
                                    isLoadingMoreItems = false
                                    loadPlayList(offsetLimit)
                                }
                            }
                        }
                    }
                }
            }
        })

        findViewById<AppCompatImageView>(R.id.backIcon).setOnClickListener {
            onBackPressed()
        }
        // Shares the title as currently displayed together with the category URL.
        findViewById<AppCompatImageView>(R.id.categoryShare).setSingleOnClickListener {
            ShareUtils.shareCategory(
                this@PlayListViewAllActivity,
                findViewById<AppCompatTextView>(R.id.categoryTitleView).text.toString(),
                selectedCategoryUrl,
                true
            )
        }

        // Swaps the title bar for the search box, and hides the search and share icons while
        // searching.
        findViewById<AppCompatImageView>(R.id.listCategorySearch).setOnClickListener {
            findViewById<LinearLayout>(R.id.searchLayout).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.categoryTitleView).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.categoryShare).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.listCategorySearch).visibility = View.GONE
        }

        findViewById<AppCompatTextView>(R.id.searchCancel).setOnClickListener {
            findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.categoryTitleView).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.categoryShare).visibility =
                if (selectedCategoryUrl.isEmpty()) View.GONE else View.VISIBLE
            findViewById<AppCompatImageView>(R.id.listCategorySearch).visibility = View.VISIBLE
            // Submitting an empty query runs the filter with "" through the listener below.
            findViewById<androidx.appcompat.widget.SearchView>(R.id.searchInListCategory).setQuery("", true)
        }

        findViewById<androidx.appcompat.widget.SearchView>(R.id.searchInListCategory).setOnQueryTextListener(object :
            androidx.appcompat.widget.SearchView.OnQueryTextListener {
            // Returning false leaves the SearchView's default submit handling in place.
            override fun onQueryTextSubmit(query: String): Boolean {
                playListAdapter.filter.filter(query)
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                playListAdapter.filter.filter(query)
                return false
            }

        })
    }

    /**
     * While the global player is shown, the bottom margin equals the action bar height; otherwise
     * it is zero.
     */
    override fun onGlobalPlayerState(isDisplayed: Boolean) {
        if (isDisplayed) {
            findViewById<LinearLayout>(R.id.selectedCategoryParentLayout).setMargins(
                0,
                0,
                0,
                AppUtils.getActionbarHeight(this)
            )
        } else {
            findViewById<LinearLayout>(R.id.selectedCategoryParentLayout).setMargins(0, 0, 0, 0)
        }
    }

    /**
     * When this screen is the only one in its task and was opened with the share-source title,
     * Back opens BottomNavigationActivity with fragment_id 1 instead of closing the app.
     */
    override fun onBackPressed() {
        val title = intent.getStringExtra("title") ?: ""
        if (isTaskRoot && (title.isNotEmpty() && title.equals(
                GAConstants.Property.FROM_SHARE_SOURCE
            ))
        ) {
            val intent = Intent(this, BottomNavigationActivity::class.java)
            intent.putExtra("fragment_id", 1)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityForResult(intent, -1, null)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * One listener instance is shared by whichever adapter initGUI builds.
     */
    private val onListsClickListener = object : OnListsClickListener {
        override fun onListSelected(playListInfoItem: PlayListInfoItem) {
            val i = Intent(this@PlayListViewAllActivity, PlayListOverviewActivity::class.java)
            i.putExtraJson("list_name", playListInfoItem)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityForResult(i, -1, null)
        }

        override fun createListSelected() {
            // Compared with == false, so an unknown (null) network state does not block creating a
            // list.
            if (SessionManagerHelper.getInstance().networkLiveData.value == false) {
                Toast.makeText(
                    this@PlayListViewAllActivity,
                    resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            val email = UserAccountPrefsHelper.getInstance(this@PlayListViewAllActivity).emailFromAccount
            // Users with no stored email go to the account screen rather than list creation.
            if (email.isNullOrEmpty()) {
                val intent = Intent(this@PlayListViewAllActivity, AccountActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivityForResult(intent, -1, null)
            } else {
                val i = Intent(this@PlayListViewAllActivity, CreateListActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivityForResult(i, -1, null)
            }
        }

        // Called by the adapter when a search matches nothing.
        override fun showNoResultsMsg() {
            Toast.makeText(
                this@PlayListViewAllActivity,
                resources.getString(R.string.no_results_for_search_text),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Runs only in stored-playlist mode. getListsForUser(0) yields a work request whose id is
     * observed; once the work reaches a finished state (succeeded, failed or cancelled), the
     * stored lists are reread and filtered again. The isInitialized check covers third-party mode,
     * where playListAdapter is never assigned.
     */
    override fun onResume() {
        super.onResume()
        if (selectedCategoryUrl.isEmpty()) {
            val mWorkManager: WorkManager = WorkManager.getInstance(this)
            mWorkManager.getWorkInfoByIdLiveData(viewModel.getListsForUser(0).id)
                .observe(this, {
                    val mSTatus: WorkInfo.State = it.state
                    if (mSTatus.isFinished && ::playListAdapter.isInitialized) {
                        val playLists = UserAccountPrefsHelper.getInstance(this).userPlayLists
                        val filteredList = LibraryDataHelper.getSpecifiedSectionPlayLists(
                            this@PlayListViewAllActivity,
                            selectedCatName,
                            playLists
                        )
                        playListAdapter.updateDataSet(filteredList)
                    }
                })
        }
    }

    /**
     * Offset 0 always passes, so the first page can be requested again. A nonzero offset equal to
     * the last one requested is skipped; for example, if the scroll listener fires twice at offset
     * 100 before the response, only one request goes out. Pages are 100 items.
     */
    internal fun loadPlayList(offsetLimitForRequest: Int) {
        // Skip a repeated request for the same page and skip loading while searching
        if (offsetLimitForRequest == 0 || this.offsetLimitForRequest != offsetLimitForRequest) {
            // The check comes before the stored offset is updated, so a skipped page can still be
            // requested after search closes.
            if (findViewById<LinearLayout>(R.id.searchLayout).visibility == View.VISIBLE) {
                return
            }
            // The offset is recorded before the request so duplicates arriving meanwhile are
            // dropped.
            this.offsetLimitForRequest = offsetLimitForRequest
            viewModel.getPlaylistsByCategoryUrl(
                selectedCategoryUrl,
                offsetLimitForRequest,
                100
            )
        }
    }

    /**
     * Reached only from a Success result in URL mode, where playListAdapter is always assigned.
     */
    private fun processCategoriesResponse(discoverResponse: DiscoverResponse?) {
        findViewById<AppCompatImageView>(R.id.categoryShare).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.listCategorySearch).visibility = View.VISIBLE
        // A null body shows an error toast and closes the screen.
        if (discoverResponse == null) {
            Toast.makeText(this, resources.getString(R.string.oops_error_text), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Example: a page at offset 0 sets offsetLimit to 100. If it held 100 lists,
        // hasNextSetOfData becomes true; with 37 lists it becomes false and scrolling stops
        // loading.
        offsetLimit = discoverResponse.offset + 100
        // A full page means more results may follow
        hasNextSetOfData = (discoverResponse.playLists?.size ?: 0) == 100

        findViewById<View>(R.id.categoryFragLoadingView).visibility = View.GONE
        findViewById<RecyclerView>(R.id.categoryFragRecyclerView).visibility = View.VISIBLE
        // The second argument is false for the first page and true for every later page.
        playListAdapter.updateDataSet(discoverResponse.playLists ?: emptyList(), discoverResponse.offset != 0)

    }
}
