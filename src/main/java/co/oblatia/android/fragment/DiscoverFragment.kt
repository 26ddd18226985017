/*
 * Runs the Discover tab. It requests category pages of CATEGORY_LIMIT items through
 * DiscoverViewModel and sorts each page by order. The order-1 category goes to the banner, and the
 * popular and list-feature categories go to their nested adapters; every non-empty category
 * becomes a row of DiscoverRecyclerAdapter. offsetLimit (next expected start) and
 * offsetLimitForRequest (last requested start) hold the paging state. Swipe-refresh and a regained
 * network reset both to 0, and DiscoverScrollListener calls loadMoreCategories for later pages.
 * Purchase, restore and validation results arrive through LiveData observers attached on demand,
 * which toggle the subscription-dependent rows and show dialogs, while a Handler advances the
 * banner every 3 seconds.
 */
package co.oblatia.android.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.oblatia.android.R
import co.oblatia.android.activity.AccountActivity
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.CreateListActivity
import co.oblatia.android.activity.IRMainNagActivity
import co.oblatia.android.activity.PlayListOverviewActivity
import co.oblatia.android.activity.PlayListViewAllActivity
import co.oblatia.android.activity.SelectedCategoryActivity
import co.oblatia.android.adapter.BannerRecyclerAdapter
import co.oblatia.android.adapter.DiscoverRecyclerAdapter
import co.oblatia.android.adapter.OnListsClickListener
import co.oblatia.android.adapter.PlayListsDiscoverAdapter
import co.oblatia.android.adapter.PopularCategoryItemsRecyclerAdapter
import co.oblatia.android.analytics.AnalyticsDispatcher
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.analytics.event.AnalyticsEvent
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.putExtraJson
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CategoryItem
import co.oblatia.android.model.DiscoverScreenResponse
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.model.PurchaseValidationResponse
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewholder.CategoryViewHolder
import co.oblatia.android.viewmodel.AccountFragViewModel
import co.oblatia.android.viewmodel.DiscoverViewModel

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Implements OnDayNightStateChanged so that a theme switch recolors the container, the server-down
 * layout and the title, then rebinds the list.
 */
class DiscoverFragment : Fragment(), LifecycleOwner, OnDayNightStateChanged {

    /**
     * purchaseSubscription overwrites this with the plan it is asked to buy; the literal here is
     * only the starting value.
     */
    var selectedPlanId: String = "oblatia_yearly_plan_v1"
    lateinit var fragmentRootView: View
    private lateinit var loadingView: View
    private lateinit var viewModel: DiscoverViewModel
    private lateinit var accountViewModel: AccountFragViewModel
    private lateinit var discoverAdapter: DiscoverRecyclerAdapter
    private lateinit var bannerRecyclerAdapter: BannerRecyclerAdapter
    private lateinit var popularCategoryItemsAdapter: PopularCategoryItemsRecyclerAdapter
    private lateinit var playListCategoryItemsAdapter: PlayListsDiscoverAdapter
    lateinit var searchFragment: SearchFragment
    /**
     * Page size for every category request. It also fixes the next offset (offset + 10) and the
     * guess that more pages exist, which is made when a page comes back exactly full.
     */
    private val CATEGORY_LIMIT = 10
    /**
     * Start offset of the next page, set to response offset plus CATEGORY_LIMIT after each
     * processed page. A response whose offset plus limit already equals it is treated as a repeat
     * and skipped.
     */
    var offsetLimit = 0
    /**
     * Offset of the last page asked for through loadMoreCategories. A second call with the same
     * offset is ignored, so repeated scroll callbacks cause only one request per page.
     */
    private var offsetLimitForRequest: Int = 0
    /**
     * Set true only when the last response held exactly CATEGORY_LIMIT categories. For example, 10
     * categories sets it true, while 7 categories or a null list sets it false.
     */
    var hasNextSetOfData = false
    var isLoadingMoreItems = false
    var isResponseFailue = false
    var searchValue: String? = null
    /**
     * Play Store login dialog built by the no-argument showLoadingDialog around
     * playStoreDialogView. The skip link and loadSkuLiveData hide it rather than dismiss it.
     */
    private var playStoreLoginDialog: AlertDialog? = null
    /**
     * Dialog that wraps loadingView while a purchase is validated or restored. It is only
     * reassigned when the fragment is visible at show time.
     */
    private var loadingDialog: AlertDialog? = null
    private lateinit var playStoreDialogView: View
    /**
     * Recreated on every processed page. It stays null until the first page arrives, so the
     * earlier removeCallbacks calls in onHiddenChanged, refresh and onDestroyView do nothing.
     */
    var bannerHandler: Handler? = null
    /**
     * Refreshed from IRBillingManager in onHiddenChanged, onResume and processPageResponse. It
     * decides whether the mini nag row is inserted.
     */
    var isSubscribedUser = false
    var isUserLoggedIn = false
    /**
     * Rebuilt from scratch for every page. updateTotalDataSet receives a new ArrayList copy, so
     * clearing this list for the next page does not alter the list already handed over.
     */
    var categoryList: ArrayList<CategoryItem> = ArrayList<CategoryItem>()
    /**
     * Resolved at runtime with getIdentifier in the raw resource type, not through a generated R
     * constant.
     */
    private val SERVER_DOWN_IMAGE_RES_NAME = "server_down_image"
    // Moves the banner pager to the next page every 3 seconds
    val bannerRunnable: Runnable = object : Runnable {
        // Wraps from the last page back to the first. With 4 banner items, page 1 moves to 2 and
        // page 3 moves to 0; if the pager has no adapter, itemCount falls back to 1, so the page
        // is always set to 0. The runnable re-posts itself only when the adapter returns a pager
        // for position 0, so a missing banner ends the cycle.
        override fun run() {
            val bannerViewPager = discoverAdapter.getBannerViewPager(0)
            if (bannerViewPager != null) {
                val itemCount = bannerViewPager.adapter?.itemCount ?: 1
                val currentItem = bannerViewPager.currentItem
                bannerViewPager.currentItem =
                    if (currentItem != itemCount - 1) currentItem + 1 else 0
                bannerHandler?.postDelayed(this, 3000)
            }
        }
    }

    /**
     * A fragment transaction that hides or shows this fragment calls this, as the search button's
     * transaction does, and onResume does not run for that. So the shown branch repeats the
     * subscription, login and list-experiment refresh here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            AnalyticsUtils.logScreenViewEvent(
                fragmentRootView.context,
                GAConstants.EventName.DISCOVER_SCREEN_OPENED
            )
            val event = AnalyticsEvent().apply {
                eventName = AnalyticsDispatcher.SCREEN_VIEW
                addEventProperty(AnalyticsDispatcher.SCREEN_NAME, "Discover Fragment")
                addEventProperty(AnalyticsDispatcher.SCREEN_CLASS, DiscoverFragment::class.java.simpleName)
            }
            AnalyticsUtils.logFragmentEvents(fragmentRootView.context, event)
            // Runs one banner step at once, which advances a page and, if the pager exists,
            // restarts the 3-second repost chain that the hidden branch removed.
            bannerRunnable.run()
            // Logged-in state is taken as "a stored account email is present"; an empty email
            // means logged out.
            isUserLoggedIn = UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isNotEmpty()
            isSubscribedUser = IRBillingManager.getInstance(fragmentRootView.context).isSubscribedUser()
            // Subscribers lose the mini nag and the list entry handled by removelistfromCategory;
            // everyone else gets the mini nag back.
            if (isSubscribedUser) {
                discoverAdapter.removeMiniNag()
                discoverAdapter.removelistfromCategory()
            } else {
                discoverAdapter.addMiniNag()
            }
            discoverAdapter.updateFreeDailyBookTitle()
            // Experiment variant 0 removes the list category and any other variant adds it.
            // processPageResponse applies the same rule, but only on the first page.
            if (ExperimentUtils.experimentVariantForLists == 0) {
                discoverAdapter.removeListCategory()
            } else {
                discoverAdapter.addListCategory()
            }
        } else {
            // Stops banner rotation while another fragment covers this one.
            bannerHandler?.removeCallbacks(bannerRunnable)
        }
    }

    override fun onResume() {
        super.onResume()
        // newInstance always supplies a Bundle, so a caller can place "searchQuery" in it to have
        // search opened on the next resume.
        arguments?.let { bundle ->
            searchValue = bundle.getString("searchQuery", "")
            // A non-empty query fires the search button's click listener, which opens
            // SearchFragment with searchValue and then blanks it.
            if (searchValue?.isNotEmpty() == true) {
                fragmentRootView.findViewById<AppCompatImageView>(R.id.search_discover)
                    .callOnClick()
            }
            // Clearing the bundle makes the query one-shot; the next resume finds no key and reads
            // the "" default.
            bundle.clear()
        }
        // Subscription state can change while the user is in other activities (nag, purchase), so
        // it is re-read on every resume.
        isSubscribedUser = IRBillingManager.getInstance(fragmentRootView.context).isSubscribedUser()
        if (isSubscribedUser) {
            discoverAdapter.removeMiniNag()
            discoverAdapter.removelistfromCategory()
        } else {
            // For non-subscribers, the top-3 popular cover images are fetched only when the cached
            // value is null or empty, which avoids a request on every resume.
            val categoryCoverList = SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value
            if (categoryCoverList.isNullOrEmpty()) {
                accountViewModel.getPopularCategoryTop3Images()
            }
            discoverAdapter.addMiniNag()
        }
    }

    /**
     * Passes the banner category's books to the main adapter. A null or empty book list leaves the
     * previously shown banner data in place.
     */
    private fun bindBannerData(bannerCategoryObj: CategoryItem) {
        val books: List<BooksItem>? = bannerCategoryObj.books
        if (!books.isNullOrEmpty()) {
            discoverAdapter.updateBannerDataSet(books)
        }
    }

    /**
     * Turns one DiscoverScreenResponse page into adapter rows and paging state. A null response is
     * not drawn; it is turned into a Failure on the same LiveData, which sends control to
     * showError.
     */
    private fun processPageResponse(response: DiscoverScreenResponse?) {
        response?.let {
            // Duplicate guard. After the page at offset 0, offsetLimit is 10; if that same
            // offset-0 page is delivered again, 0 + 10 == 10 and the method returns before
            // touching any view or state.
            if (offsetLimit == it.offset + CATEGORY_LIMIT) {
                return
            }
            // Sort categories by order in ascending sequence.
            val categories: List<CategoryItem> = (it.categories ?: arrayListOf())
                .sortedWith(compareBy<CategoryItem> { category -> category.order })
            // A successful page clears any earlier error and loading state before rows are built.
            fragmentRootView.findViewById<LinearLayout>(R.id.serverDownLayout).visibility =
                View.GONE
            fragmentRootView.findViewById<View>(R.id.discoverLoadingView).visibility = View.GONE
            fragmentRootView.findViewById<RecyclerView>(R.id.discoverRecyclerView).visibility =
                View.VISIBLE
            // Holds only this page's categories. Earlier pages are not re-sent here, since
            // updateTotalDataSet is told through its first argument whether this page starts at
            // offset 0.
            categoryList.clear()
            // Read once per page so the mini-nag decision and the last updateTotalDataSet argument
            // agree for every category in the loop.
            isSubscribedUser =
                IRBillingManager.getInstance(fragmentRootView.context).isSubscribedUser()
            categories.forEach { categoryObj ->
                if (categoryObj.order == 1) {
                    // The order-1 category feeds the banner; if it has books it is still added as
                    // a row by the check below.
                    bindBannerData(categoryObj)
                } else {
                    // Popular category list binding
                    if (categoryObj.name.equals(
                            AppConstants.CATEGORY_POPULAR,
                            ignoreCase = true
                        )
                    ) {
                        // The popular category's URL is stored in the session singleton, using ""
                        // when the server sends none. Name matching ignores case here.
                        SessionManagerHelper.getInstance().popularCategoryUrl =
                            categoryObj.categoryUrl ?: ""
                        popularCategoryItemsAdapter.updateDataSet(
                            categoryObj.books ?: listOf()
                        )
                    } else if (categoryObj.name.equals(
                            AppConstants.CATEGORY_LIST_FEATURE,
                            ignoreCase = true
                        )
                    ) {
                        // The list-feature category feeds the playlists adapter, with a null
                        // playLists treated as empty.
                        playListCategoryItemsAdapter.updateDataSet(categoryObj.playLists ?: listOf())
                    }
                }
                // A category is kept if either its books or its playlists are non-empty. For
                // example, a category with 0 books but 3 playlists is kept, and one with neither
                // is dropped.
                if (!categoryObj.books.isNullOrEmpty() || !categoryObj.playLists.isNullOrEmpty()) {
                    // Only categories having books or lists are added to the categories list
                    categoryList.add(categoryObj)
                    // The existing comment applies: the mini nag is added only for
                    // non-subscribers. The row built below is a local marker item named
                    // "mini_nags" with order 5, not server data, and it sits directly after the
                    // popular row in list order.
                    if (categoryObj.name.equals(
                            AppConstants.CATEGORY_POPULAR,
                            ignoreCase = true
                        ) && !isSubscribedUser
                    ) {
                        // Mini nag added after the popular category (only if user is NOT subscribed)
                        categoryList.add(CategoryItem(name = "mini_nags", order = 5))
                    }
                }
            }
            // Example: a page at offset 20 sets offsetLimit to 30, the start of the next page.
            offsetLimit = it.offset + CATEGORY_LIMIT // start position + limit
            // it.categories is the raw server list, so categories that were dropped for being
            // empty still count toward a full page of 10.
            hasNextSetOfData =
                (it.categories != null && it.categories.size == CATEGORY_LIMIT)
            // Arguments are: whether this is the first page, a copy of this page's rows, and
            // whether subscription nags apply.
            discoverAdapter.updateTotalDataSet(
                it.offset == 0, ArrayList(
                    categoryList
                ), !isSubscribedUser
            )
            // The list-category experiment is applied only when the first page is loaded, so later
            // pages do not re-add or re-remove it.
            if (it.offset == 0) {
                if (ExperimentUtils.experimentVariantForLists == 0) {
                    discoverAdapter.removeListCategory()
                } else {
                    discoverAdapter.addListCategory()
                }
            }
            //Banner Logic
            bannerHandler?.removeCallbacks(bannerRunnable)
            // A no-argument Handler binds to the calling thread's Looper. LiveData observers run
            // on the main thread, so banner steps also run there.
            bannerHandler = Handler()
            // Rotation restarts 3 seconds after each processed page, including pages appended by
            // scrolling.
            bannerHandler?.postDelayed(bannerRunnable, 3000)
        } ?: run {
            // setValue dispatches straight to pageResponseObserver, which sees Failure and calls
            // showError with "Failed".
            viewModel.pageResponse.value = IRNetworkResult.Failure("Failed")
        }
    }

    private fun showError(errorMessage: String?) {
        // Only hides the first-load spinner; the RecyclerView visibility is left as it is.
        if (fragmentRootView.findViewById<View>(R.id.discoverLoadingView).visibility == View.VISIBLE
        ) {
            fragmentRootView.findViewById<View>(R.id.discoverLoadingView).visibility = View.GONE
        }
        Timber.d("Something went wrong...$errorMessage")
        // getIdentifier returns 0 when no raw resource has that name; the same id is passed to
        // loadSvgImage for both of its arguments.
        val id = resources.getIdentifier(
            SERVER_DOWN_IMAGE_RES_NAME,
            "raw", context?.packageName
        )
        fragmentRootView.findViewById<LinearLayout>(R.id.serverDownLayout)
            .findViewById<IRAppImageView>(R.id.serverDownImage)
            .loadSvgImage(id, id)
        fragmentRootView.findViewById<LinearLayout>(R.id.serverDownLayout).visibility = View.VISIBLE
    }

    companion object {

        /**
         * Always attaches an empty Bundle so that onResume's arguments block runs and callers can
         * add "searchQuery" to it.
         */
        fun newInstance(): DiscoverFragment = DiscoverFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance survives configuration changes while its view is rebuilt, so fields
        // such as offsets outlive the view. onCreateView resets the offsets for that reason.
        retainInstance = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ViewModelProvider(this) scopes both view models to this fragment, not to the hosting
        // activity.
        viewModel = ViewModelProvider(this).get(DiscoverViewModel::class.java)
        accountViewModel = ViewModelProvider(this).get(AccountFragViewModel::class.java)
        // Refreshes the loader image once the view exists, before any Requesting state shows the
        // loading view.
        AppUtils.updateLoaderImage(fragmentRootView.context, fragmentRootView.findViewById<View>(R.id.discoverLoadingView).findViewById<IRAppImageView>(R.id.loaderImage))
        // Observers are attached last, after onCreateView has built every adapter they use. They
        // are bound to viewLifecycleOwner, so they detach when the view is destroyed.
        registerLiveDataObservers()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentRootView =
            inflater.inflate(R.layout.fragment_discover_main, container, false)
        fragmentRootView.findViewById<AppCompatTextView>(R.id.fragmentTitleView).text =
            resources.getString(R.string.bottom_nav_discover_text)
        // loadingView is inflated against container for its layout parameters but is not attached;
        // it is reused by each loading dialog.
        loadingView = inflater.inflate(R.layout.loading_dialog_layout, container, false)
        // Inflated with no parent because it only ever lives inside an AlertDialog.
        playStoreDialogView =
            inflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)
        // Each nested adapter starts empty; processPageResponse fills it through updateDataSet or
        // updateBannerDataSet.
        bannerRecyclerAdapter = BannerRecyclerAdapter(emptyList(), onBannerBookClickListener)
        popularCategoryItemsAdapter =
            PopularCategoryItemsRecyclerAdapter(
                emptyList(),
                R.layout.popular_category_item,
                onBookClickListener
            )
        playListCategoryItemsAdapter = PlayListsDiscoverAdapter(emptyList(), onListClickListener)
        // The listener properties passed here are declared further down but are initialized while
        // the fragment is constructed, so they are non-null by the time onCreateView runs.
        discoverAdapter = DiscoverRecyclerAdapter(
            emptyList(),
            viewAllClickListener,
            bannerRecyclerAdapter,
            playListCategoryItemsAdapter,
            popularCategoryItemsAdapter,
            onBookClickListener,
            subscriptionClickListener
        )
        fragmentRootView.findViewById<RecyclerView>(R.id.discoverRecyclerView).adapter =
            discoverAdapter
        val layoutManager = LinearLayoutManager(fragmentRootView.context)
        fragmentRootView.findViewById<RecyclerView>(R.id.discoverRecyclerView).layoutManager =
            layoutManager
        fragmentRootView.findViewById<RecyclerView>(R.id.discoverRecyclerView)
            .addItemDecoration(DiscoverItemDecoration(fragmentRootView.context))
        // Both offsets restart at 0 for each new view, so a first-page response is never mistaken
        // by the guards for a repeat.
        offsetLimit = 0
        offsetLimitForRequest = 0
        // The scroll listener receives the fragment itself, through which loadMoreCategories can
        // be reached.
        fragmentRootView.findViewById<RecyclerView>(R.id.discoverRecyclerView)
            .addOnScrollListener(DiscoverScrollListener(layoutManager, this))
        fragmentRootView.findViewById<SwipeRefreshLayout>(R.id.discoverSwipeRefresh)
            .setProgressBackgroundColorSchemeResource(
                R.color.colorWhite
            );
        // Refresh stops the banner, resets both offsets and requests the first page again with the
        // third argument true. The swipe spinner is turned off at once instead of waiting for the
        // response.
        fragmentRootView.findViewById<SwipeRefreshLayout>(R.id.discoverSwipeRefresh)
            .setOnRefreshListener {
                bannerHandler?.apply {
                    removeCallbacks(bannerRunnable)
                }
                Toast.makeText(
                    fragmentRootView.context,
                    fragmentRootView.context.resources
                        .getString(R.string.fetching_updated_results_text),
                    Toast.LENGTH_SHORT
                ).show()
                offsetLimitForRequest = 0
                offsetLimit = 0
                viewModel.getDiscoverScreenPageData(CATEGORY_LIMIT, 0, true)
                fragmentRootView.findViewById<SwipeRefreshLayout>(R.id.discoverSwipeRefresh)
                    .isRefreshing = false
            }
        // Opens SearchFragment over this tab, passing isFromDiscover and the pending query in its
        // arguments.
        fragmentRootView.findViewById<AppCompatImageView>(R.id.search_discover)
            .setOnClickListener { v: View? ->
                val bundle = Bundle()
                bundle.putBoolean("isFromDiscover", true)
                bundle.putString("searchQuery", searchValue)
                SearchFragment.newInstance()?.let { fragment ->
                    searchFragment = fragment
                    searchFragment.arguments = bundle
                }
                // Assumes the host is BottomNavigationActivity. The search fragment is added into
                // the shared container, the current tab is hidden, and the back stack entry lets
                // Back undo both steps.
                val home = activity as BottomNavigationActivity
                val ft = home.fm.beginTransaction()
                ft.add(R.id.flFragmentLanding, searchFragment)
                ft.hide(home.activeFragment)
                ft.addToBackStack(null)
                ft.commit()
                // The host's activeFragment now points at search so that the next tab switch hides
                // the right fragment.
                home.activeFragment = searchFragment
                // Clears the query so that a later manual tap opens search with an empty query.
                searchValue = ""
            }
        return fragmentRootView
    }

    /**
     * Example: the first call with 10 sends a request and stores 10; a second call with 10 returns
     * at once, and a call with 20 sends the next request.
     */
    fun loadMoreCategories(offSetForNextRequest: Int) {
        if (offsetLimitForRequest == offSetForNextRequest) {
            return
        }
        offsetLimitForRequest = offSetForNextRequest
        viewModel.getDiscoverScreenPageData(CATEGORY_LIMIT, offSetForNextRequest, true)
    }

    private fun registerLiveDataObservers() {
        // pageResponse carries Requesting, Success and Failure states for every page request,
        // including refresh and load-more.
        viewModel.pageResponse.observe(viewLifecycleOwner, pageResponseObserver)
        // If the network LiveData already holds true when this is registered, networkObserver runs
        // at once and issues the first page request.
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, networkObserver)
    }

    private fun showLoadingDialog(show: Boolean) {
        if (show) {
            // A View can have only one parent, so loadingView is detached from any earlier dialog
            // before being placed in a new one.
            if (loadingView.parent != null) {
                val container = loadingView.parent as ViewGroup
                container.removeView(loadingView)
            }
            // The dialog is only created while the fragment is visible; a hidden tab gets no
            // dialog.
            if (isVisible) {
                loadingDialog = AppUtils.getLoadingAlertDialog(
                    fragmentRootView.context, loadingView
                )?.show()
            }
        } else {
            // Dismisses only a dialog that is still showing; a null loadingDialog is skipped.
            if (loadingDialog?.isShowing == true) loadingDialog?.dismiss()
        }
    }

    private val pageResponseObserver: Observer<IRNetworkResult> = Observer { result ->
        if (result is IRNetworkResult.Requesting) {
            // Requesting swaps the list for the full-screen loading view, and every page request,
            // load-more included, takes this path.
            AppUtils.updateLoaderImage(fragmentRootView.context, fragmentRootView.findViewById<View>(R.id.discoverLoadingView).findViewById<IRAppImageView>(R.id.loaderImage))
            fragmentRootView.findViewById<View>(R.id.discoverLoadingView).visibility = View.VISIBLE
            fragmentRootView.findViewById<RecyclerView>(R.id.discoverRecyclerView).visibility = View.GONE
        } else if (result is IRNetworkResult.Success) {
            // A safe cast yields null for a missing or differently typed body; processPageResponse
            // then turns that into a Failure.
            val response = result.response.body() as? DiscoverScreenResponse
            processPageResponse(response)
        } else if (result is IRNetworkResult.Failure) {
            showError(result.errorMessage)
        }
    }

    /**
     * Handles the server validation of a new purchase: a loading dialog while Requesting, then a
     * subscription refresh on HTTP 200.
     */
    private val purchaseValidationObserver: Observer<IRNetworkResult> = Observer { result ->
        if (result is IRNetworkResult.Requesting) {
            val loadingText = loadingView.findViewById<TextView>(R.id.loadingMessage)
            loadingText.text =
                fragmentRootView.context.resources.getString(R.string.validating_purchase_loading_text)
            showLoadingDialog(true)
        } else if (result is IRNetworkResult.Success) {
            showLoadingDialog(false)
            // Only HTTP 200 stores user details and updates rows; any other code is only logged as
            // a restore-failed analytics event, with no message to the user.
            if (result.response.code() == 200) {
                val response = result.response.body() as? PurchaseValidationResponse
                accountViewModel.saveRequiredUserDetails(response)
                // The subscription check is made after saveRequiredUserDetails, so it reflects the
                // details just stored.
                if (accountViewModel.isSubscribedUser()) {
                    discoverAdapter.removeMiniNag()
                    discoverAdapter.removelistfromCategory()
                } else {
                    discoverAdapter.addMiniNag()
                }
            } else {
                AnalyticsUtils.logRestorePurchaseFailedEvent(
                    fragmentRootView.context,
                    result.response.code(),
                    result.response.message()
                )
            }
        } else if (result is IRNetworkResult.Failure) {
            showLoadingDialog(false)
            Toast.makeText(fragmentRootView.context, result.errorMessage, Toast.LENGTH_SHORT)
                .show()
        }
    }
    /**
     * Fed by the Play Billing subscription query. A purchase with a non-empty token is sent for
     * validation using its first product id as the SKU.
     */
    private val purchaseLiveDataObserver: Observer<Purchase?> = Observer { purchase ->
        if (purchase != null) {
            if (!purchase.purchaseToken.isNullOrEmpty()) {
                val purchaseToken = purchase.purchaseToken
                val skuId = purchase.products[0]
                accountViewModel.validatePurchase(purchase, purchaseToken, skuId)
                // The validation observer is attached after the request is started.
                this.accountViewModel.purchaseValidationLiveData.observe(
                    this.viewLifecycleOwner,
                    purchaseValidationObserver
                )
            }
        }
    }

    /**
     * Same flow as purchaseValidationObserver, but for a restore; on HTTP 200 it also shows a
     * "purchase restored" dialog when visible.
     */
    private val restoreLiveDataObserver: Observer<IRNetworkResult> = Observer { result ->
        if (result is IRNetworkResult.Requesting) {
            val loadingText = loadingView.findViewById<TextView>(R.id.loadingMessage)
            loadingText.text =
                fragmentRootView.context.resources.getString(R.string.restoring_purchase_loading_text)
            showLoadingDialog(true)
        } else if (result is IRNetworkResult.Success) {
            showLoadingDialog(false)
            if (result.response.code() == 200) {
                val response = result.response.body() as? PurchaseValidationResponse
                accountViewModel.saveRequiredUserDetails(response)
                if (isVisible) {
                    AppUtils.getAlertDialogWithTitle(
                        fragmentRootView.context,
                        fragmentRootView.context.resources.getString(R.string.purchase_restored),
                        fragmentRootView.context.resources.getString(R.string.purchase_restored_message)
                    ).show()
                }
                // Unlike the validation path, only the mini nag is toggled here;
                // removelistfromCategory is not called.
                if (accountViewModel.isSubscribedUser()) {
                    discoverAdapter.removeMiniNag()
                } else {
                    discoverAdapter.addMiniNag()
                }
            } else {
                AnalyticsUtils.logRestorePurchaseFailedEvent(
                    fragmentRootView.context,
                    result.response.code(),
                    result.response.message()
                )
            }
        } else if (result is IRNetworkResult.Failure) {
            showLoadingDialog(false)
            Toast.makeText(fragmentRootView.context, result.errorMessage, Toast.LENGTH_SHORT)
                .show()
        }
    }
    // Key 0 holds the purchase found for a restore request, key 1 the one for a subscribe request
    private val purchaseRestoreLiveDataObserver: Observer<HashMap<Int, Purchase?>> =
        Observer { purchase ->
            if (purchase.containsKey(0)) {
                // A restore request found no purchase, so an error dialog is shown, but only while
                // visible.
                if (purchase[0] == null) {
                    if (isVisible) {
                        AppUtils.getAlertDialog(
                            fragmentRootView.context, this.fragmentRootView.context.resources
                                .getString(R.string.restore_purchase_error_text)
                        ).show()
                    }
                } else {
                    val billingPurchase =
                        purchase[0]
                    // The restore observer is attached before restorePurchase is called, so it
                    // receives that call's states.
                    this.accountViewModel.restorePurchaseLiveData.observe(
                        this.viewLifecycleOwner,
                        restoreLiveDataObserver
                    )
                    // IRBillingManager decides whether the found purchase may be restored; a
                    // purchase it rejects gets the same error dialog as no purchase.
                    if (IRBillingManager.getInstance(fragmentRootView.context)
                            .isValidPurchaseAvailable(billingPurchase!!)
                    ) {
                        val purchaseToken = billingPurchase.purchaseToken
                        val skuId = billingPurchase.products[0]
                        accountViewModel.restorePurchase(billingPurchase, purchaseToken, skuId)
                    } else {
                        if (isVisible) {
                            AppUtils.getAlertDialog(
                                fragmentRootView.context,
                                this.fragmentRootView.context.resources
                                    .getString(R.string.restore_purchase_error_text)
                            ).show()
                        }
                    }
                }
            } else if (purchase.containsKey(1)) {
                // A subscribe request with no existing purchase: purchaseLiveDataObserver is
                // attached and subscriptions are queried on the IO dispatcher, so a resulting
                // purchase goes on to validatePurchase.
                if (purchase[1] == null) {
                    CoroutineScope(Dispatchers.IO).apply {
                        IRBillingManager.getInstance(fragmentRootView.context).purchaseLiveData
                            .observe(viewLifecycleOwner, purchaseLiveDataObserver)
                        launch {
                            // Query for data on a IO thread
                            IRBillingManager.getInstance(fragmentRootView.context)
                                .queryPurchasesAsync(BillingClient.ProductType.SUBS)
                        }
                    }
                } else {
                    val billingPurchase =
                        purchase[1]

                    // An existing purchase is offered for restore unless both checks fail. For
                    // example, if the session flag is true, the restore dialog appears even when
                    // isValidPurchaseAvailable returns false; only when the flag is not true and
                    // the purchase is invalid does the query path run.
                    if (SessionManagerHelper.getInstance()
                            .playstoreSubscriptionIsValid.value != true && !IRBillingManager.getInstance(this.fragmentRootView.context).isValidPurchaseAvailable(billingPurchase!!)
                    ) {
                        CoroutineScope(Dispatchers.IO).apply {
                            IRBillingManager.getInstance(this@DiscoverFragment.fragmentRootView.context).purchaseLiveData
                                .observe(viewLifecycleOwner, purchaseLiveDataObserver)
                            launch {
                                // Query for data on a IO thread
                                IRBillingManager.getInstance(this@DiscoverFragment.fragmentRootView.context)
                                    .queryPurchasesAsync(BillingClient.ProductType.SUBS)
                            }
                        }
                        // Leaves only this observer lambda, skipping the restore dialog below.
                        return@Observer
                    }

                    if (isVisible) {
                        // When the user already holds a valid subscription, the restore offer is
                        // shown instead of starting a new purchase.
                        showSubscribedRestoreDialog(fragmentRootView.context)
                    }
                }
            }
        }
    /**
     * Reacts to the SKU-load signal started by the Play Store dialog's retry. Any non-true value
     * is ignored.
     */
    private val loadSkuLiveData: Observer<Boolean> =
        Observer { t ->
            if (t == true) {
                // If billing is still not connected after a retry, the dialog is hidden and this
                // fragment stops observing, so later signals need a new retry; if connected, the
                // nag screen opens.
                if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
                    playStoreLoginDialog?.hide()
                    SessionManagerHelper.getInstance()
                        .loadSkuLiveData
                        .removeObservers(this@DiscoverFragment)
                } else {
                    playStoreLoginDialog?.hide()
                    context?.let {
                        it.startActivity(
                            Intent(it, IRMainNagActivity::class.java).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            ),
                            null
                        )
                    }
                }
            }
        }
    private val viewAllClickListener: CategoryViewHolder.ViewAllClickListener =
        object : CategoryViewHolder.ViewAllClickListener {
            // The list-feature name is matched exactly here, with case, while processPageResponse
            // matches it ignoring case. Both activities receive the category name and URL under
            // the same extra keys.
            override fun onViewClicked(categoryUrl: String, categoryName: String, position: Int) {
                AnalyticsUtils.logCategoryViewAllClickedEvent(
                    fragmentRootView.context,
                    categoryName,
                    "Discover"
                )
                if (categoryName == AppConstants.CATEGORY_LIST_FEATURE) {
                    context?.let {
                        it.startActivity(
                            Intent(it, PlayListViewAllActivity::class.java).apply {
                                putExtra("selected_category", categoryName)
                                putExtra("selected_category_url", categoryUrl)
                            }.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            ),
                            null
                        )
                    }
                } else {
                    context?.let {
                        it.startActivity(
                            Intent(it, SelectedCategoryActivity::class.java).apply {
                                putExtra("selected_category", categoryName)
                                putExtra("selected_category_url", categoryUrl)
                            }.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            ),
                            null
                        )
                    }
                }
            }

            // Only the list-feature category reacts. Users without a stored email are sent to
            // AccountActivity, and everyone else goes to CreateListActivity.
            override fun onCreateListClicked(categoryName: String) {
                when (categoryName) {
                    AppConstants.CATEGORY_LIST_FEATURE -> {
                        // isNullOrEmpty treats a null and an empty stored email alike, as logged
                        // out.
                        if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isNullOrEmpty()) {
                            fragmentRootView.context.startActivity(
                                Intent(fragmentRootView.context, AccountActivity::class.java)
                                    .addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                    ),
                                null
                            )
                        } else {
                            fragmentRootView.context.startActivity(
                                Intent(
                                    fragmentRootView.context,
                                    CreateListActivity::class.java
                                ).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                ),
                                null
                            )
                        }
                    }
                }
            }
        }

    /**
     * Both click handlers hold a reference to this fragment and are created once per fragment
     * instance.
     */
    private val onBookClickListener = BookClickListener(this)
    private val onBannerBookClickListener = BannerBookClickListener(this)


    private val onListClickListener: OnListsClickListener = object : OnListsClickListener {
        override fun onListSelected(listSelected: PlayListInfoItem) {
            fragmentRootView.context.startActivity(
                Intent(
                    fragmentRootView.context,
                    PlayListOverviewActivity::class.java
                ).apply {
                    // The selected list travels to PlayListOverviewActivity as an extra under
                    // "list_name" through putExtraJson.
                    putExtraJson("list_name", listSelected)
                }.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                ),
                null
            )
        }

        override fun createListSelected() {
            // Only an explicit false blocks creation here; a null network value lets it through,
            // whereas onSubscribeClicked treats null as offline.
            if (SessionManagerHelper.getInstance()
                    .networkLiveData.value == false
            ) {
                Toast.makeText(
                    fragmentRootView.context,
                    fragmentRootView.context.resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // As in onCreateListClicked, an empty stored email routes to AccountActivity instead
            // of CreateListActivity.
            if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isEmpty()) {
                fragmentRootView.context.startActivity(
                    Intent(fragmentRootView.context, AccountActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    ),
                    null
                )
            } else fragmentRootView.context.startActivity(
                Intent(fragmentRootView.context, CreateListActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                ),
                null
            )
        }

        override fun showNoResultsMsg() {
            Toast.makeText(
                fragmentRootView.context,
                resources.getString(R.string.no_results_for_search_text),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Wires the three controls of the Play Store dialog. It is called after showLoadingDialog()
     * each time, so the listeners land on the view that is currently in the dialog.
     */
    private fun playStoreIconClickable() {
        playStoreDialogView.findViewById<Button>(R.id.login_play_store).setSingleOnClickListener {
            // getLaunchIntentForPackage returns null when no launchable app with that package is
            // installed, which leads to the toast below.
            val intent: Intent? =
                fragmentRootView.context.packageManager.getLaunchIntentForPackage("com.android.vending");
            if (intent != null) {
                startActivity(intent);
            } else {
                Toast.makeText(
                    fragmentRootView.context,
                    "There is no play store app available",
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        playStoreDialogView.findViewById<TextView>(R.id.textSkipForNowPlayStore)
            .setSingleOnClickListener {
                // Skip only hides the dialog; playStoreLoginDialog keeps the reference until the
                // next dialog replaces it.
                playStoreLoginDialog?.hide()
            }
        playStoreDialogView.findViewById<TextView>(R.id.retry_login).setSingleOnClickListener {
            // The observer is attached before the billing manager is rebuilt, so the SKU-load
            // signal produced by the reconnection is caught.
            SessionManagerHelper.getInstance().loadSkuLiveData.observe(
                this@DiscoverFragment,
                loadSkuLiveData
            )
            // The billing singleton is cleared and fetched again with the flag true to force a new
            // connection attempt.
            IRBillingManager.getInstance(fragmentRootView.context).clear()
            IRBillingManager.getInstance(fragmentRootView.context, true)
        }
    }

    /**
     * Sets the retry line to the "already signed in" text plus a tab, then appends the clickable
     * retry link.
     */
    fun showDefaultLayoutInputs() {
        playStoreDialogView.findViewById<TextView>(R.id.retry_login).text =
            context?.resources?.getString(R.string.already_signed_in) + "\t"
        playStoreDialogView.findViewById<TextView>(R.id.retry_login)
            .append(
                getSignInSpannableString(
                    fragmentRootView.context.resources
                        .getString(R.string.retry)
                )
            )
    }

    /**
     * Builds the clickable retry text: underline removed, click forwarded to retry_login's own
     * listener, and the whole text colored.
     */
    private fun getSignInSpannableString(source: CharSequence): SpannableString {
        val spannableString: SpannableString =
            AppUtils.makeLinkSpan(source, object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false

                }

                // Forwards to the view's click listener, so the link and the surrounding text
                // share the one retry action set in playStoreIconClickable.
                override fun onClick(widget: View) {
                    playStoreDialogView.findViewById<TextView>(R.id.retry_login)
                        .callOnClick();
                }
            })

        // The color span covers the whole source, from 0 to its length, with no span flags.
        spannableString.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    playStoreDialogView.context,
                    R.color.login_text_color
                )
            ), 0, source.length, 0
        );
        return spannableString;
    }

    private val subscriptionClickListener: DiscoverRecyclerAdapter.InternalItemsClickListener =
        object : DiscoverRecyclerAdapter.InternalItemsClickListener {
            override fun onSubscribeClicked() {
                // Subscribing needs the network value to be exactly true; both false and null show
                // the offline toast.
                if (SessionManagerHelper.getInstance().networkLiveData.value
                    != true
                ) {
                    Toast.makeText(
                        fragmentRootView.context,
                        fragmentRootView.context.resources.getString(R.string.no_internet_taost_message),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // Without a finished billing connection, the Play Store login dialog is shown and
                // its controls are wired. Otherwise the nag screen opens.
                if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
                    showLoadingDialog()
                    playStoreIconClickable()
                } else {
                    context?.let {
                        it.startActivity(
                            Intent(
                                it,
                                IRMainNagActivity::class.java
                            ).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            ),
                            null
                        )
                    }
                }
            }

            override fun onSubscriptionSelected(skuId: String) {
                purchaseSubscription(skuId)
            }

            override fun performRestorePurchase() {
                doRestorePurchase()
            }

            override fun shareFreeBook(selectedBookObj: BooksItem) {
                // Assumes the host is BottomNavigationActivity, which ShareUtils receives.
                ShareUtils.shareBook(activity as BottomNavigationActivity, selectedBookObj)
            }

            override fun performClickOnFreeBook(selectedBookObj: BooksItem) {
                // The book is passed through the session singleton, not through intent extras, and
                // BookOverViewActivity is started with no extras.
                SessionManagerHelper.getInstance()
                    .intentExtraBookObj = selectedBookObj
                context?.let {
                    it.startActivity(
                        Intent(
                            it,
                            BookOverViewActivity::class.java
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        null
                    )
                }
            }
        }

    /**
     * Builds and shows the Play Store login dialog, despite the name. It reuses
     * playStoreDialogView where possible.
     */
    private fun showLoadingDialog() {
        val builder = AlertDialog.Builder(fragmentRootView.context)

        // A view already held by an earlier dialog is detached for reuse; an unattached one is
        // replaced by a fresh inflation, which playStoreIconClickable then wires.
        if (playStoreDialogView.parent != null) {
            val container = playStoreDialogView.parent as ViewGroup
            container.removeView(playStoreDialogView)
        } else {
            playStoreDialogView = layoutInflater.inflate(
                R.layout.personalized_dialog_play_store_login,
                null,
                false
            )
        }
        builder.setView(playStoreDialogView)
        playStoreLoginDialog = builder.create()
        // The retry text is set before the dialog appears.
        showDefaultLayoutInputs()
        playStoreLoginDialog?.show()
    }

    /**
     * Starts a restore: key 0 in the purchaseRestoreLiveData map marks a restore request, handled
     * by purchaseRestoreLiveDataObserver.
     */
    private fun doRestorePurchase() {
        AnalyticsUtils.logPurchaseRestoredEvent(fragmentRootView.context)
        IRBillingManager.getInstance(fragmentRootView.context).purchaseRestoreLiveData
            .observe(viewLifecycleOwner, purchaseRestoreLiveDataObserver)
        // The observer is registered before the request so that the result for key 0 is received.
        IRBillingManager.getInstance(fragmentRootView.context).getPurchaseForRestoreAnyThread(0)
    }

    /**
     * Asks an existing subscriber whether to restore. Confirming runs doRestorePurchase, and
     * Cancel only closes the dialog.
     */
    private fun showSubscribedRestoreDialog(context: Context) {
        AlertDialog.Builder(context)
            .setMessage(context.resources.getString(R.string.already_subscribed_do_you_want_restore_text))
            .setPositiveButton(context.resources.getString(R.string.restore_text)) { dialog, _ ->
                doRestorePurchase()
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Records the chosen plan, then asks the billing manager for an existing purchase under key 1.
     * purchaseRestoreLiveDataObserver then chooses between a restore offer and a new subscription
     * query.
     */
    private fun purchaseSubscription(
        selectedPlanId: String = IRBillingManager.SKU_YEARLY_ID
    ) {
        AnalyticsUtils.logSubscribeButtonClicked(
            fragmentRootView.context,
            selectedPlanId,
            "Discover"
        )
        this.selectedPlanId = selectedPlanId
        IRBillingManager.getInstance(fragmentRootView.context).purchaseRestoreLiveData
            .observe(viewLifecycleOwner, purchaseRestoreLiveDataObserver)
        IRBillingManager.getInstance(fragmentRootView.context).getPurchaseForRestoreAnyThread(1)
    }
    /**
     * Gaining network hides the offline layout, resets paging and loads the first page with the
     * third argument false. Losing it shows the offline layout.
     */
    private val networkObserver: Observer<Boolean> =
        Observer { isNetworkAvailable ->
            if (isNetworkAvailable == true) {
                fragmentRootView.findViewById<View>(R.id.noNetworkLayout).visibility = View.GONE
                offsetLimit = 0
                offsetLimitForRequest = 0
                viewModel.getDiscoverScreenPageData(CATEGORY_LIMIT, 0, false)
            } else {
                showNoNetworkUI()
            }
        }

    /**
     * Hides the loading view but not the list, so rows already loaded stay visible under the
     * offline layout.
     */
    private fun showNoNetworkUI() {
        fragmentRootView.findViewById<View>(R.id.discoverLoadingView).visibility =
            View.GONE
        fragmentRootView.findViewById<View>(R.id.noNetworkLayout).visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops banner steps, which would otherwise keep reaching the adapter of the destroyed
        // view.
        bannerHandler?.removeCallbacks(bannerRunnable)
    }


    /**
     * MODE_NIGHT_NO selects the light colors, and every other style value selects the dark ones.
     * Any exception is caught and ignored, such as one raised when the view or the adapter has not
     * been created yet.
     */
    override fun onDayNightApplied(style: Int) {
        try{
            if (style == AppCompatDelegate.MODE_NIGHT_NO) {
                fragmentRootView.findViewById<LinearLayout>(R.id.discoverContainer)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.fragments_bg_color
                        )
                    )
                fragmentRootView.findViewById<LinearLayout>(R.id.serverDownLayout)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.fragments_bg_color
                        )
                    )
                fragmentRootView.findViewById<AppCompatTextView>(R.id.fragmentTitleView)
                    .setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.bg_color_black
                        )
                    )
            } else {
                fragmentRootView.findViewById<LinearLayout>(R.id.discoverContainer)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.bg_color_black
                        )
                    )
                fragmentRootView.findViewById<LinearLayout>(R.id.serverDownLayout)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.bg_color_black
                        )
                    )
                fragmentRootView.findViewById<AppCompatTextView>(R.id.fragmentTitleView)
                    .setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorWhite
                        )
                    )
            }
            // Rebinds every row so that the list items pick up the new theme.
            discoverAdapter.notifyDataSetChanged()
        }catch (e : Exception){

        }

    }
}
