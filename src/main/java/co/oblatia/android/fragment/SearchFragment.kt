/*
 * Runs a search screen that has a horizontal tab strip, a three-column grid of book, author and
 * category results, and a separate list for profile results. Typed queries go through a debouncing
 * listener to SearchViewModel. Its LiveData results come back through two observers, which switch
 * loaders, empty-state views and adapter data. The last book response is kept in searchResponse,
 * so switching between book tabs can regroup it without a new request. sourcePosition holds the
 * last tapped tab and decides whether text goes to profile search or book search. A network
 * LiveData observer keeps isConnectedToNetwork current, and with an empty query the screen shows
 * suggested books and recently opened profiles.
 */
package co.oblatia.android.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.CannotFindBookFeedbackActivity
import co.oblatia.android.adapter.SearchItemsRecyclerAdapter
import co.oblatia.android.adapter.SearchTabsRecyclerAdapter
import co.oblatia.android.analytics.AnalyticsDispatcher
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.event.AnalyticsEvent
import co.oblatia.android.helper.DebouncingQueryTextListener
import co.oblatia.android.helper.SearchDataHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.helper.toArrayList
import co.oblatia.android.helper.toast
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.ProfileSearch
import co.oblatia.android.model.SearchResponse
import co.oblatia.android.model.UserProfileResult
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.ProfileListAdapter
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.utils.SearchTabs
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.SearchViewModel

/**
 * Receives profile row taps through ProfileListAdapter.ProfileClickListener, and theme switches
 * through OnDayNightStateChanged.
 */
class SearchFragment : Fragment(), ProfileListAdapter.ProfileClickListener, OnDayNightStateChanged {

  /**
   * Assigned in onCreateView, and every view lookup in this class goes through it, so touching any
   * view member before onCreateView throws UninitializedPropertyAccessException.
   */
  lateinit var fragmentView: View
  private lateinit var viewModel: SearchViewModel
  private lateinit var cardsViewModel: CardsViewModel
  private lateinit var searchTabsRecyclerAdapter: SearchTabsRecyclerAdapter
  private lateinit var searchResultsRecyclerAdapter: SearchItemsRecyclerAdapter
  private lateinit var profileSearchAdapter: ProfileListAdapter
  private lateinit var userPrefsHelper: UserAccountPrefsHelper
  /**
   * Holds the last book response whose query contained the SearchView text at arrival; tab
   * switches compare it with the current text to decide whether a new request is needed.
   */
  private var searchResponse: SearchResponse? = null
  /**
   * Starts false and is changed only by searchNetworkObserver, so until networkLiveData delivers a
   * value, loaders stay hidden and updateNoSearchResultsUi does nothing.
   */
  private var isConnectedToNetwork = false
  /**
   * Holds -1 until a tab is tapped, then the SearchTabs ordinal of the last tapped tab; the
   * observers and the query listener only branch on whether it equals PROFILE.
   */
  var sourcePosition: Int = -1
  /**
   * Holds the recent profiles read from userPrefsHelper.booksList; they are shown on the profile
   * tab while the query is empty or shorter than three characters.
   */
  var profileList = ArrayList<UserProfileResult>()
  /**
   * Working list that searchProfileClickListener rebuilds before it saves the recent profiles.
   */
  var listOfProfiles = ArrayList<UserProfileResult>()
  /**
   * Read from the "isFromDiscover" argument in onCreateView; true hides the title row and shows
   * the back icon.
   */
  private var isFromDiscover = false


  companion object {
    /**
     * The Bundle starts empty, so the "isFromDiscover" and "searchQuery" reads in onCreateView
     * fall back to false and "" unless the caller adds them.
     */
    fun newInstance() = SearchFragment().apply {
      arguments = Bundle()
    }
  }

  /**
   * Book search observer: Requesting shows the loader, Success forwards a SearchResponse body to
   * processResponse, and Failure puts the grid back.
   */
  private val selectedCategoryObserver = Observer<IRNetworkResult> {
    when (it) {
      is IRNetworkResult.Requesting -> {
        // When offline, searchNetworkObserver has already hidden the loader and grid, so this
        // leaves them as they are.
        if (isConnectedToNetwork) {
          fragmentView.findViewById<View>(R.id.searchFragLoadingView).visibility = View.VISIBLE
          fragmentView.findViewById<View>(R.id.searchFragLoadingView)
            .findViewById<AppCompatTextView>(R.id.loaderGifMessage)!!.visibility =
            View.GONE
          AppUtils.updateLoaderImage(
            fragmentView.context, fragmentView.findViewById<View>(R.id.searchFragLoadingView)
              .findViewById<IRAppImageView>(R.id.loaderImage)
          )
          // The grid stays hidden until processResponse accepts a response that matches the
          // current text.
          fragmentView.findViewById<RecyclerView>(R.id.searchRecyclerview).visibility = View.GONE
          // The feedback button stays disabled while a request is pending; processResponse or
          // Failure turns it back on.
          fragmentView.findViewById<LinearLayout>(R.id.noSearchResultsLayout)
            .findViewById<AppCompatButton>(R.id.letUsKnowButton).isEnabled = false
        }
      }
      is IRNetworkResult.Success -> {
        // A Success whose body is not a SearchResponse is ignored, so the loader stays visible.
        when (it.response.body()) {
          is SearchResponse -> {
            processResponse(it.response.body() as? SearchResponse)
          }
        }
      }
      is IRNetworkResult.Failure -> {
        // The button is re-enabled even when offline, but the loader and grid are only restored
        // while connected.
        fragmentView.findViewById<LinearLayout>(R.id.noSearchResultsLayout).findViewById<AppCompatButton>(R.id.letUsKnowButton).isEnabled = true
        if (isConnectedToNetwork) {
          fragmentView.findViewById<View>(R.id.searchFragLoadingView).visibility = View.GONE
          fragmentView.findViewById<RecyclerView>(R.id.searchRecyclerview).visibility = View.VISIBLE
        }
      }
    }
  }

  /**
   * Drops every emission unless the profile tab was tapped last, so a profile reply that arrives
   * after switching to a book tab leaves the profile views alone.
   */
  private val profileSearchResponse = Observer<IRNetworkResult> {
    if (sourcePosition == SearchTabs.PROFILE.ordinal) {
      when (it) {
        is IRNetworkResult.Requesting -> {
          if (isConnectedToNetwork) {
            view?.findViewById<AppCompatTextView>(R.id.recentSearchedHeader)!!.visibility = View.GONE
            fragmentView.findViewById<View>(R.id.ll_noProfileFound).visibility = View.GONE
            fragmentView.findViewById<AppCompatTextView>(R.id.noProfileFoundView).visibility = View.GONE
            fragmentView.findViewById<View>(R.id.profileFragLoadingView).visibility = View.VISIBLE
            fragmentView.findViewById<View>(R.id.profileFragLoadingView)
              .findViewById<AppCompatTextView>(R.id.loaderGifMessage)!!.visibility = View.GONE
            AppUtils.updateLoaderImage(
              fragmentView.context, fragmentView.findViewById<View>(R.id.profileFragLoadingView)
                .findViewById<IRAppImageView>(R.id.loaderImage)
            )
            fragmentView.findViewById<RecyclerView>(R.id.profileRecyclerView).visibility = View.GONE
          }
        }
        is IRNetworkResult.Success -> {
          // HTTP 200 fills the list; 400 shows a minimum-length message; any other code shows the
          // generic not-found block with the check-name hint.
          if (it.response.code() == 200) {
            processProfileResponse(it.response.body() as? ProfileSearch)
          } else {
            if (it.response.code() == 400) {
              fragmentView.findViewById<View>(R.id.profileFragLoadingView).visibility = View.GONE
              fragmentView.findViewById<AppCompatTextView>(R.id.noProfileFoundView).visibility = View.VISIBLE
              fragmentView.findViewById<AppCompatTextView>(R.id.noProfileFoundView).text = "Profile name should be minimum 3 characters.."
            } else {
              fragmentView.findViewById<View>(R.id.profileFragLoadingView).visibility = View.GONE
              fragmentView.findViewById<View>(R.id.ll_noProfileFound).visibility = View.VISIBLE
              fragmentView.findViewById<AppCompatTextView>(R.id.noProfileFoundView).visibility = View.VISIBLE
              fragmentView.findViewById<AppCompatTextView>(R.id.txt_checkName).visibility = View.VISIBLE
              fragmentView.findViewById<RecyclerView>(R.id.profileRecyclerView).visibility = View.GONE
              fragmentView.findViewById<AppCompatTextView>(R.id.recentSearchedHeader).visibility = View.GONE
            }
          }

        }
        is IRNetworkResult.Failure -> {
          // On failure the not-found block appears with whatever text noProfileFoundView last had.
          fragmentView.findViewById<View>(R.id.profileFragLoadingView).visibility = View.GONE
          fragmentView.findViewById<View>(R.id.ll_noProfileFound).visibility = View.VISIBLE
        }
      }
    }
  }

  /**
   * A null response changes nothing, so the profile loader stays visible. Otherwise the book list
   * is swapped for the profile list. A non-empty result replaces the adapter data, falling back to
   * the recent profiles if the conversion yields null. An empty result shows "Sorry! No profiles
   * found" with the check-name hint.
   */
  fun processProfileResponse(response: ProfileSearch?) {
    response?.let {
      fragmentView.findViewById<FrameLayout>(R.id.flBooksList).visibility = View.GONE
      fragmentView.findViewById<View>(R.id.profileFragLoadingView).visibility = View.GONE
      fragmentView.findViewById<FrameLayout>(R.id.flProfileView).visibility = View.VISIBLE
      fragmentView.findViewById<RecyclerView>(R.id.profileRecyclerView).visibility = View.VISIBLE
      fragmentView.findViewById<View>(R.id.ll_noProfileFound).visibility = View.GONE
      fragmentView.findViewById<AppCompatTextView>(R.id.recentSearchedHeader).visibility = View.GONE

      if (it.userProfileResults.size > 0) {
        profileSearchAdapter.updateData(it.userProfileResults.toArrayList() ?: profileList)
      } else {
        fragmentView.findViewById<AppCompatTextView>(R.id.recentSearchedHeader).visibility = View.GONE
        fragmentView.findViewById<RecyclerView>(R.id.profileRecyclerView).visibility = View.GONE
        fragmentView.findViewById<View>(R.id.ll_noProfileFound).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatTextView>(R.id.noProfileFoundView).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatTextView>(R.id.noProfileFoundView).text = "Sorry! No profiles found"
        fragmentView.findViewById<AppCompatTextView>(R.id.txt_checkName).visibility = View.VISIBLE
      }
    }
  }

  /**
   * Called from onViewCreated; profileSearchAdapter is lateinit, so every updateData and
   * notifyDataSetChanged on it needs this to have run first.
   */
  fun setupProfileRecyclerView() {
    profileSearchAdapter = ProfileListAdapter(ArrayList(), this)
    fragmentView.findViewById<RecyclerView>(R.id.profileRecyclerView).apply {
      layoutManager = LinearLayoutManager(this.context)
      adapter = profileSearchAdapter
    }
  }

  /**
   * Re-enables the feedback button and keeps a response only if its query contains the current
   * SearchView text. For example, a late reply for "harr" while the field reads "harry" fails the
   * check and is dropped. A reply for "harry" while the field reads "har" passes. An empty field
   * passes any reply, because every string contains "".
   */
  private fun processResponse(response: SearchResponse?) {
    fragmentView.findViewById<LinearLayout>(R.id.noSearchResultsLayout).findViewById<AppCompatButton>(R.id.letUsKnowButton).isEnabled = true
    response?.let {
      if (it.query.contains(fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).query)) {
        searchResponse = response
        updateTabSpecificData(searchTabsRecyclerAdapter.selectedTabPos)
        fragmentView.findViewById<View>(R.id.searchFragLoadingView).visibility = View.GONE
        fragmentView.findViewById<RecyclerView>(R.id.searchRecyclerview).visibility = View.VISIBLE
      }
    }
  }

  /**
   * Rebuilds one SearchDataHelper per group, in the order instareads, authors, categories, profile
   * (always empty) and all. It then hands the list and the selected position to the adapter, so
   * tab data is regrouped from the cached searchResponse without a network call. A null
   * searchResponse yields empty groups.
   */
  private fun updateTabSpecificData(tabPos: Int) {
    val allTabData = ArrayList<BooksItem>()
    //add oblatia data
    val instareads = searchResponse?.books ?: ArrayList()
    val fullaudio = searchResponse?.fullaudiobooks ?: ArrayList()
    val oblatiaData = SearchDataHelper(SearchTabs.INSTAREADS.ordinal, instareads)
    oblatiaData.setItemViewType(SearchItemsRecyclerAdapter.ITEM_VIEW_TYPE_INSTAREADS)
    val searchDataList = ArrayList<SearchDataHelper>()
    searchDataList.add(oblatiaData)
    // Each group's items are also gathered into allTabData, which becomes the ALL tab.
    allTabData.addAll(oblatiaData.tabDataList)

    //Add Authors data
    val authors = searchResponse?.authors ?: ArrayList()
    val authorsTabData = SearchDataHelper(SearchTabs.AUTHORS.ordinal, authors)
    authorsTabData.setItemViewType(SearchItemsRecyclerAdapter.ITEM_VIEW_TYPE_AUTHORS)
    searchDataList.add(authorsTabData)
    allTabData.addAll(authorsTabData.tabDataList)

    //Add Categories Data
    val categories = searchResponse?.categories ?: ArrayList()
    val categoryTabData = SearchDataHelper(SearchTabs.CATEGORIES.ordinal, categories)
    categoryTabData.setItemViewType(SearchItemsRecyclerAdapter.ITEM_VIEW_TYPE_CATEGORIES)
    searchDataList.add(categoryTabData)
    allTabData.addAll(categoryTabData.tabDataList)

    //Add Profile tab data (always empty here)
    val list = ArrayList<BooksItem>()
    val profileData = SearchDataHelper(SearchTabs.PROFILE.ordinal, list)
    profileData.setItemViewType(SearchItemsRecyclerAdapter.ITEM_VIEW_TYPE_PROFILE)
    searchDataList.add(profileData)
    allTabData.addAll(profileData.tabDataList)

    //Add All Data
    allTabData.sortWith(SearchRankComparator())
    val allTabDataHelper = SearchDataHelper(SearchTabs.ALL.ordinal, allTabData)
    searchDataList.add(allTabDataHelper)
    searchResultsRecyclerAdapter.updateDataSet(searchDataList, tabPos)

    // Logging needs the fragment to be visible, a non-empty query and tabPos inside the SearchTabs
    // range, so a response with an empty query or a tabPos of -1 logs nothing.
    val screenName = searchResponse?.query ?: ""
    if (isVisible && screenName.isNotEmpty() && SearchTabs.values().size > tabPos && tabPos >= 0) {

      AnalyticsUtils.logSearchFilterChanged(fragmentView.context, tabPos, SearchTabs.values()[tabPos].value, (searchResponse?.query
        ?: ""), getTabResultsCount(tabPos))
    }
  }

  /**
   * Submits a non-empty query, then acts as if the AUTHORS tab was tapped. With no cached response
   * that contains the text, that tap issues performSearch. A null or empty query does nothing.
   */
  fun getSearchResultIntent(query: String?) {
    if (!query.isNullOrEmpty()) {
      fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).setQuery(query, true)
      ontabClickListener.onTabClick(SearchTabs.AUTHORS.ordinal)
    }
  }

  /**
   * Returns 0 before the adapter has received any data. Otherwise it indexes searchTabData by list
   * position, so tabPos must fall inside that list.
   */
  private fun getTabResultsCount(tabPos: Int): Int {
    return if (searchResultsRecyclerAdapter.searchTabData.size > 0) {
      val searchData = searchResultsRecyclerAdapter.searchTabData[tabPos]
      searchData.tabDataList.size
    } else {
      0
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  /**
   * Inflates the layout and sets up tabs, grid, listeners and the network observer, then applies
   * any query passed in. profileSearchAdapter and userPrefsHelper are only set later, in
   * onViewCreated. That is why the calls here must not reach the profile paths. LiveData delivers
   * the network value only once the view lifecycle is started, so isConnectedToNetwork is still
   * false during this method.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Inflate the layout for this fragment

    fragmentView = inflater.inflate(R.layout.search_fragment, container, false)

    // Get the extras
    isFromDiscover = arguments?.getBoolean("isFromDiscover", false) ?: false
    val searchQuery: String = arguments?.getString("searchQuery", "") ?: ""

    if (isFromDiscover) {
      fragmentView.findViewById<AppCompatTextView>(R.id.fragmentTitleView).visibility = View.GONE
      fragmentView.findViewById<LinearLayout>(R.id.linearFragmentTitle).visibility = View.GONE
      fragmentView.findViewById<AppCompatImageView>(R.id.backIcon).visibility = View.VISIBLE
      fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).queryHint = "Type here and choose a category"
    } else {
      fragmentView.findViewById<AppCompatImageView>(R.id.backIcon).visibility = View.GONE
      val titleText = fragmentView.findViewById<AppCompatTextView>(R.id.fragmentTitleView)
      titleText.text = fragmentView.context.resources.getString(R.string.bottom_nav_search_text)
    }



    viewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
    cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)
    searchResultsRecyclerAdapter = SearchItemsRecyclerAdapter(ArrayList<SearchDataHelper>(), onBookClickListener)
    val orientation = resources.configuration.orientation

    fillTabsData()

    val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    // Starts the tab strip at the first tab, offset by 20 pixels from the start edge.
    layoutManager.scrollToPositionWithOffset(0, 20)
    fragmentView.findViewById<RecyclerView>(R.id.searchTabsRecyclerView).layoutManager = layoutManager
    fragmentView.findViewById<RecyclerView>(R.id.searchRecyclerview).let {
      it.layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
      it.adapter = searchResultsRecyclerAdapter
    }
    registerSearchListener()
    // When a fling or drag settles, focus leaves the search field; the focus listener below then
    // hides the cancel button.
    fragmentView.findViewById<RecyclerView>(R.id.searchRecyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
        }
      }
    })

    fragmentView.findViewById<RecyclerView>(R.id.profileRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
        }
      }
    })
    // Cancel hides the keyboard and drops focus, but leaves the query text as it is.
    fragmentView.findViewById<AppCompatTextView>(R.id.searchCancel).setOnClickListener {
      AppUtils.hideSoftKeyBoard(fragmentView.context, it)
      fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
    }
    // While offline, every focus change, gained or lost, shows the no-internet toast.
    fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).setOnQueryTextFocusChangeListener { v, hasFocus ->
      if (!isConnectedToNetwork) {
        Toast.makeText(fragmentView.context, resources.getString(R.string.no_internet_taost_message), Toast.LENGTH_SHORT).show()
      }
      fragmentView.findViewById<AppCompatTextView>(R.id.searchCancel).visibility = if (hasFocus) View.VISIBLE else View.GONE
    }

    // A "searchQuery" extra on the host activity takes the same path as getSearchResultIntent, so
    // it runs as well if the argument is also set.
    if (activity?.intent?.extras != null) {
      val query = activity?.intent?.getStringExtra("searchQuery")
      if (!query.isNullOrEmpty()) {
        fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).setQuery(query, true)
        ontabClickListener.onTabClick(SearchTabs.AUTHORS.ordinal)
      }
    }

    // On first creation this is a no-op, because isConnectedToNetwork is still false; the real
    // fill comes when searchNetworkObserver first reports a connection.
    updateNoSearchResultsUi()
    val letUsKnowButton = fragmentView.findViewById<LinearLayout>(R.id.noSearchResultsLayout).findViewById<AppCompatButton>(R.id.letUsKnowButton)
    letUsKnowButton.setSingleOnClickListener {
      HapticFeedbackUtil.vibrate(requireContext(), 148)
      AnalyticsUtils.logSearchLetUsKnowClickEvent(fragmentView.context)
      context?.let { ctx ->
        Intent(ctx, CannotFindBookFeedbackActivity::class.java).apply {
          LetUsKnowIntentSetup(this@SearchFragment)(this)
          // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context given is not an
          // Activity.
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also { ctx.startActivity(it) }
      }
    }
    // Bound to viewLifecycleOwner, so the observer detaches when the view is destroyed and is
    // added again for each new view.
    SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, searchNetworkObserver)

    fragmentView.findViewById<View>(R.id.searchFragLoadingView).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.GONE
    // Back hides this fragment and then pops the activity back stack.
    fragmentView.findViewById<AppCompatImageView>(R.id.backIcon).setOnClickListener {
      activity?.supportFragmentManager?.beginTransaction()?.let { transaction ->
        transaction.hide(this)
        transaction?.commit()
      }
      activity?.supportFragmentManager?.popBackStack()
    }

    getSearchResultIntent(searchQuery)
    return fragmentView
  }

  /**
   * Each time the fragment is shown, it logs a screen view under two analytics calls. On hide and
   * on show it refreshes the empty-query state.
   */
  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    if (!hidden) {
      AnalyticsUtils.logScreenViewEvent(fragmentView.context, "Search Screen Opened")
      AnalyticsEvent().let {event ->
        event.eventName = AnalyticsDispatcher.SCREEN_VIEW
        // The template gives the fixed name "Search Fragment".
        event.addEventProperty(AnalyticsDispatcher.SCREEN_NAME, "${"Search"} Fragment")
        event.addEventProperty(AnalyticsDispatcher.SCREEN_CLASS, "${SearchFragment::class.java.simpleName}")
        AnalyticsUtils.logFragmentEvents(fragmentView.context, event)
      }
    }
    updateNoSearchResultsUi()
  }

  /**
   * Adds one label per SearchTabs value in declaration order, so a tab's position equals its enum
   * ordinal. onTabClick depends on that when it compares tabPos with ordinals.
   */
  private fun fillTabsData() {
    val list = ArrayList<String>()
    for (value in SearchTabs.values()) {
      list.add(value.value)
    }
    searchTabsRecyclerAdapter = SearchTabsRecyclerAdapter(list, ontabClickListener)
    fragmentView.findViewById<RecyclerView>(R.id.searchTabsRecyclerView).adapter = searchTabsRecyclerAdapter
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Both observers are bound to viewLifecycleOwner, so replies that arrive after the view is
    // destroyed are not delivered.
    viewModel.searchResponse.observe(viewLifecycleOwner, selectedCategoryObserver)
    viewModel.profileSearchResponse.observe(viewLifecycleOwner, profileSearchResponse)

    userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
    setupProfileRecyclerView()
    // Reloads the recent profiles each time a view is created.
    profileList = userPrefsHelper.booksList?.toArrayList() ?: ArrayList()
  }

  /**
   * Handles a tab tap by recording it in sourcePosition and switching between the profile list and
   * the book grid. It then either requests data, reuses cached data, or shows recent profiles.
   */
  private val ontabClickListener: SearchTabsRecyclerAdapter.OnTabClickListener = object : SearchTabsRecyclerAdapter.OnTabClickListener {
    override fun onTabClick(tabPos: Int) {
      searchTabsRecyclerAdapter.updateSelectedTabItem(tabPos)
      fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
      HapticFeedbackUtil.vibrate(requireContext(), 147)
      if (tabPos == SearchTabs.PROFILE.ordinal) {
        sourcePosition = tabPos
        // Profile search only runs for three or more characters; shorter text falls through to the
        // recent-profiles display below.
        if (fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).query.length >= 3) {
          if (!isConnectedToNetwork) {
            toast(fragmentView.context, resources.getString(R.string.no_internet_taost_message))
          } else {
            viewModel.profileSearch(fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).query?.toString() ?: "")
          }
        }
        fragmentView.findViewById<FrameLayout>(R.id.flBooksList).visibility = View.GONE
        fragmentView.findViewById<FrameLayout>(R.id.flProfileView).visibility = View.VISIBLE
        fragmentView.findViewById<LinearLayout>(R.id.noSearchResultsLayout).visibility = View.GONE

        // Recent profiles appear only when the query is empty; any typed text hides the header and
        // leaves the list to the search reply.
        if (profileList.size > 0) {
          if (fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).query.isNullOrEmpty()) {
            view?.findViewById<AppCompatTextView>(R.id.recentSearchedHeader)!!.visibility = View.VISIBLE
            fragmentView.findViewById<RecyclerView>(R.id.profileRecyclerView).visibility = View.VISIBLE
            profileSearchAdapter.updateData(profileList)
            fragmentView.findViewById<AppCompatTextView>(R.id.noProfileFoundView).visibility = View.GONE
            fragmentView.findViewById<AppCompatTextView>(R.id.txt_checkName).visibility = View.GONE
          } else {
            view?.findViewById<AppCompatTextView>(R.id.recentSearchedHeader)!!.visibility = View.GONE
          }
        } else {
          view?.findViewById<AppCompatTextView>(R.id.recentSearchedHeader)!!.visibility = View.GONE
        }
        fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).queryHint = getString(R.string.search_hint_profile)!!
      } else {
        sourcePosition = tabPos
        fragmentView.findViewById<FrameLayout>(R.id.flProfileView).visibility = View.GONE
        fragmentView.findViewById<FrameLayout>(R.id.flBooksList).visibility = View.VISIBLE
        // A request is made only when nothing is cached or the cached query does not contain the
        // current text. For example, a cached "harry potter" with "harry" in the field is
        // regrouped locally, while "harry" cached with "harry p" in the field triggers
        // performSearch.
        if (searchResponse == null ||
          !searchResponse!!.query.contains(fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).query)
        ) {
          fragmentView.findViewById<LinearLayout>(R.id.noSearchResultsLayout).visibility = View.VISIBLE
          viewModel.performSearch(fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).query?.toString() ?: "")
        } else {
          fragmentView.findViewById<LinearLayout>(R.id.noSearchResultsLayout).visibility = View.VISIBLE
          updateTabSpecificData(tabPos)
        }
        fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).queryHint = getString(R.string.search_hint)!!
      }
    }
  }

  private fun registerSearchListener() {
    // The first callback takes the debounced text. Empty text restores the suggestions. On the
    // profile tab it searches at three or more characters and otherwise shows recents or a hint.
    // On any other tab it runs a book search. View changes are posted with runOnUiThread. The
    // second callback clears focus from the field.
    val onSearchQueryTextListener = DebouncingQueryTextListener(lifecycle,
      { newQuery ->
        if (newQuery == null || newQuery.isEmpty()) {
          activity?.runOnUiThread {
            updateNoSearchResultsUi()
          }
        } else if (sourcePosition == SearchTabs.PROFILE.ordinal) {
          // For one or two characters with no recent profiles, it shows the not-found block with
          // the minimum-length message.
          if (newQuery.length >= 3) viewModel.profileSearch(newQuery) else activity?.runOnUiThread {
            if (profileList.size > 0) {
              view?.findViewById<AppCompatTextView>(R.id.recentSearchedHeader)!!.visibility = View.VISIBLE
              fragmentView.findViewById<RecyclerView>(R.id.profileRecyclerView).visibility = View.VISIBLE
              profileSearchAdapter.updateData(profileList)
              fragmentView.findViewById<View>(R.id.ll_noProfileFound).visibility = View.GONE
            } else {
              view?.findViewById<AppCompatTextView>(R.id.recentSearchedHeader)!!.visibility = View.GONE
              fragmentView.findViewById<RecyclerView>(R.id.profileRecyclerView).visibility = View.GONE
              fragmentView.findViewById<View>(R.id.ll_noProfileFound).visibility = View.VISIBLE
              fragmentView.findViewById<AppCompatTextView>(R.id.noProfileFoundView).text = "Profile name should be minimum 3 characters"
              fragmentView.findViewById<AppCompatTextView>(R.id.txt_checkName).visibility = View.GONE
            }
          }
        } else {
          viewModel.performSearch(newQuery)
        }
      },
      {
        fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
      }
    )
    fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).setOnQueryTextListener(onSearchQueryTextListener)
  }

  private val onBookClickListener = SearchBookClickListener(this)

  /**
   * Acts only when the query is empty and the device is connected; the double negation reduces to
   * isConnectedToNetwork. It then hides both loaders and feeds the session's suggested books
   * through processResponse, so they fill the grid. On the profile tab it also shows the stored
   * recent profiles.
   */
  fun updateNoSearchResultsUi() {
    if (fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).query.isNullOrEmpty() && !isConnectedToNetwork.not()) {
      fragmentView.findViewById<View>(R.id.searchFragLoadingView).visibility = View.GONE
      fragmentView.findViewById<View>(R.id.profileFragLoadingView).visibility = View.GONE
      fragmentView.findViewById<RecyclerView>(R.id.profileRecyclerView).visibility = View.GONE
      processResponse(SearchResponse(SessionManagerHelper.getInstance().suggestedBooks))
      fragmentView.findViewById<RecyclerView>(R.id.searchRecyclerview).visibility = View.VISIBLE
      if (fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).query.isNullOrEmpty()) {
        // Passes false so the empty text is not submitted as a query.
        fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).setQuery("", false)
      }
      profileList = userPrefsHelper.booksList?.toArrayList() ?: ArrayList()
      // The header and list only appear on the profile tab; on book tabs the profile views keep
      // whatever state they had.
      if (userPrefsHelper.booksList.size > 0 && sourcePosition == SearchTabs.PROFILE.ordinal) {
        fragmentView.findViewById<AppCompatTextView>(R.id.recentSearchedHeader).visibility = View.VISIBLE
        fragmentView.findViewById<RecyclerView>(R.id.profileRecyclerView).visibility = View.VISIBLE
        profileSearchAdapter.updateData(profileList)
        fragmentView.findViewById<View>(R.id.ll_noProfileFound).visibility = View.GONE
      }

      fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
    }
  }

  /**
   * Keeps the recent-profiles store keyed by login_id, then opens a profile screen. An unseen
   * profile is appended. For a known one, entries are rebuilt with the clicked data. For example,
   * recents [A, B] and a click on B2 with B's login_id saves [A, B2].
   */
  override fun searchProfileClickListener(profileData: List<UserProfileResult>, pos: Int) {
    listOfProfiles = userPrefsHelper.booksList

    val hasData = listOfProfiles.any { it.userprofile?.login_id == profileData[pos].userprofile?.login_id }
    if (!hasData) {
      listOfProfiles.add(profileData[pos])
      userPrefsHelper.updateRecentBooksList(listOfProfiles)
    }

    if(hasData){

      // True when any stored entry's userprofile is not equal to the clicked one, so with two or
      // more different stored profiles the list is rebuilt and saved.
      val hasUpdateData = listOfProfiles.any { it.userprofile != profileData[pos].userprofile }
      if(hasUpdateData){
        var tempRecentProf = ArrayList<UserProfileResult>()
        for(i in listOfProfiles) {
          if (i.userprofile?.login_id == profileData[pos].userprofile?.login_id) {
            tempRecentProf.add(profileData[pos])
          }else{
            tempRecentProf.add(i)
          }
        }
        listOfProfiles.clear()
        listOfProfiles=tempRecentProf
        userPrefsHelper.updateRecentBooksList(tempRecentProf)
      }
    }

    // When the clicked profile has the signed-in user's login_id, the main navigation screen
    // opens; any other profile opens the third-party profile screen with the list and position as
    // extras.
    if (profileData[pos].userprofile?.login_id  == userPrefsHelper.loginId) {
      context?.let {
        Intent(it, BottomNavigationActivity::class.java).apply {
          SearchProfileFlagsInit(this)
        }.also { intent ->
          it.startActivity(intent)
        }
      }
    } else {
      context?.let {
        Intent(it, ThirdPartyProfileActivity::class.java).apply {
          SearchProfileExtrasInit(profileData, pos)(this)
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also { intent ->
          it.startActivity(intent)
        }
      }
    }
  }

  override fun followClickListener(profile: UserProfileResult, pos: Int) {
  }

  /**
   * A themeMode of 1 applies the light colours, and any other value applies the dark ones. It
   * reaches into SearchView's own appcompat children to tint the text, the search icon and the
   * close icon. It needs the fragment view to exist, because view!! is used.
   */
  override fun onDayNightApplied(themeMode: Int) {

    if (themeMode == 1) {
      fragmentView.findViewById<LinearLayout>(R.id.search_fragments_container)?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
      fragmentView.findViewById<AppCompatTextView>(R.id.fragmentTitleView)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
      fragmentView.findViewById<NestedScrollView>(R.id.search_nested_container)?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
      fragmentView.findViewById<AppCompatTextView>(R.id.searchCancel)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
      fragmentView.findViewById<SearchView>(R.id.searchFragSearchView)?.setBackgroundResource(R.drawable.rounded_rectangle_with_border_light)
      fragmentView.findViewById<View>(R.id.ll_noProfileFound)?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
      fragmentView.findViewById<AppCompatTextView>(R.id.noProfileFoundView)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
      // search_src_text, search_mag_icon and search_close_btn are the ids that appcompat's
      // SearchView gives its inner text field and icons.
      view!!.findViewById<SearchView>(R.id.searchFragSearchView)
        ?.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
      val searchViewMagGlassIconView = view!!.findViewById<SearchView>(R.id.searchFragSearchView)?.findViewById<ImageView>(
        androidx.appcompat.R.id.search_mag_icon
      )
      val searchViewCloseIconView = view!!.findViewById<SearchView>(R.id.searchFragSearchView)?.findViewById<ImageView>(
        androidx.appcompat.R.id.search_close_btn
      )
      val color: Int = ContextCompat.getColor(requireContext(), R.color.darkfree_card_daily_bg)
      searchViewMagGlassIconView?.setColorFilter(color)
      searchViewCloseIconView?.setColorFilter(color)
      fragmentView.findViewById<AppCompatTextView>(R.id.noSearchResults)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.account_name_color))
    } else {
      fragmentView.findViewById<LinearLayout>(R.id.search_fragments_container)
        ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
      fragmentView.findViewById<AppCompatTextView>(R.id.fragmentTitleView)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
      fragmentView.findViewById<NestedScrollView>(R.id.search_nested_container)?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
      fragmentView.findViewById<AppCompatTextView>(R.id.searchCancel).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
      fragmentView.findViewById<SearchView>(R.id.searchFragSearchView)?.setBackgroundResource(R.drawable.rounded_rectangle_with_border_dark)
      fragmentView.findViewById<View>(R.id.ll_noProfileFound)?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
      fragmentView.findViewById<AppCompatTextView>(R.id.noProfileFoundView)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
      view!!.findViewById<SearchView>(R.id.searchFragSearchView)?.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)?.setTextColor(
        ContextCompat.getColor(requireContext(), R.color.colorWhite))
      val searchViewMagGlassIconView = view!!.findViewById<SearchView>(R.id.searchFragSearchView)?.findViewById<ImageView>(
        androidx.appcompat.R.id.search_mag_icon
      )
      val searchViewCloseIconView = view!!.findViewById<SearchView>(R.id.searchFragSearchView)?.findViewById<ImageView>(
        androidx.appcompat.R.id.search_close_btn
      )
      val color: Int = ContextCompat.getColor(requireContext(), R.color.colorWhite)
      searchViewMagGlassIconView?.setColorFilter(color)
      searchViewCloseIconView?.setColorFilter(color)
      fragmentView.findViewById<AppCompatTextView>(R.id.noSearchResults)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.darkaccount_name_color))
    }
    // The three adapters are told to rebind so their rows take the new theme; profileSearchAdapter
    // must already be set by onViewCreated.
    profileSearchAdapter.notifyDataSetChanged()
    searchResultsRecyclerAdapter.notifyDataSetChanged()
    searchTabsRecyclerAdapter.notifyDataSetChanged()
  }

  /**
   * Records connectivity. When it comes back online, the no-network layout hides and the
   * empty-query suggestions are refreshed. When it goes offline, the loader, grid and no-results
   * layout are hidden behind the no-network layout.
   */
  private val searchNetworkObserver = Observer<Boolean> {
    isConnectedToNetwork = it
    if (isConnectedToNetwork == true) {
      fragmentView.findViewById<View>(R.id.noNetworkLayout).visibility = View.GONE
      fragmentView.findViewById<LinearLayout>(R.id.noSearchResultsLayout).visibility = View.VISIBLE
      updateNoSearchResultsUi()
    } else {
      fragmentView.findViewById<View>(R.id.noNetworkLayout).visibility = View.VISIBLE
      fragmentView.findViewById<LinearLayout>(R.id.noSearchResultsLayout).visibility = View.GONE
      fragmentView.findViewById<View>(R.id.searchFragLoadingView).visibility = View.GONE
      fragmentView.findViewById<RecyclerView>(R.id.searchRecyclerview).visibility = View.GONE
    }
  }
}
