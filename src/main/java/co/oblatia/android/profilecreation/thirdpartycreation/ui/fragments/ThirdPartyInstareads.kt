/*
 * Shows a user's book library as category sections inside a profile screen, either for the
 * signed-in user (self profile) or for another user. The network LiveData drives loading. For
 * another user it asks CardsViewModel for that user's library, and the reply lands in
 * thirdpartyInstareadsObserver. For the self profile it rebuilds the sections from the locally
 * stored library. Both paths turn a flat book list into sorted CategoryItem sections, push each
 * section's books into its child adapter, then hand the sections to one LibrarySectionedAdapter. A
 * self profile without a subscription gets a subscribe nag, whose button can open a Play Store
 * sign-in dialog with a retry action. Every observer and helper reads lateinit fields, so
 * onCreateView must run first.
 */
package co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.IRMainNagActivity
import co.oblatia.android.activity.SelectedLibSectionActivity
import co.oblatia.android.adapter.LibraryItemClickListener
import co.oblatia.android.adapter.LibraryItemsRecyclerAdapter
import co.oblatia.android.adapter.LibrarySectionViewHolder
import co.oblatia.android.adapter.LibrarySectionedAdapter
import co.oblatia.android.adapter.OnBookClickListener
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.LibraryDataHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CategoryItem
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.models.ThirdPartyBookItemsList
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.LibraryFilterThirdParty
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.view.IRNagBookCoversLayout
import co.oblatia.android.viewmodel.AccountFragViewModel
import co.oblatia.android.viewmodel.CardsViewModel

import kotlin.comparisons.compareBy

/**
 * Also receives day/night switches through onDayNightApplied, which recolours the nag, hint and
 * empty-state views.
 */
class ThirdPartyInstareads : Fragment(), OnDayNightStateChanged {

    companion object {
        const val ISFROMTHIRDPARTYPROFILE = true

        @JvmStatic
        fun newInstance(bundle: Bundle) =
                ThirdPartyInstareads().apply {
                    arguments = bundle
                }
    }

    /**
     * Only login_id is used, to fetch another user's library; a null profile makes the request
     * with 0L.
     */
    var userProfile: profileDataPref? = null
    private lateinit var loadingView: View
    lateinit var cardsViewModel: CardsViewModel
    lateinit var fragmentView: View
    private lateinit var playStoreDialogView: View

    /**
     * Last value from the shared parent-visibility LiveData; onResume refreshes nothing while it
     * is false.
     */
    private var isParentFragVisible = false
    /**
     * Starts false and only changes when networkLiveData emits, so the nag and offline branches
     * see false until the first emission.
     */
    var isConnected: Boolean = false

    /**
     * Cached billing snapshot, re-read in onCreateView, on parent visibility changes and in
     * onResume.
     */
    private var isSubscribedUser: Boolean = false
    private lateinit var accountViewModel: AccountFragViewModel

    private lateinit var librarySectionedAdapter: LibrarySectionedAdapter
    /**
     * Current sections shown by the sectioned adapter; each reload assigns a new list instead of
     * editing the old one.
     */
    private var oblatiaBooksList: ArrayList<CategoryItem> = ArrayList()
    /**
     * Flat list behind the sections, copied into SessionManagerHelper when a "view all" header is
     * tapped.
     */
    var viewAllList: ArrayList<BooksItem> = ArrayList()

    /**
     * Each child adapter is bound to one LibraryFilterThirdParty ordinal, and sections are matched
     * to adapters by comparing CategoryItem.order with that ordinal.
     */
    private lateinit var ongoingBooksAdapter: LibraryItemsRecyclerAdapter
    private lateinit var yetToStartBooksAdapter: LibraryItemsRecyclerAdapter
    private lateinit var downloadBooksAdapter: LibraryItemsRecyclerAdapter
    private lateinit var finishedBooksAdapter: LibraryItemsRecyclerAdapter
    private lateinit var someSuggestionsAdapter: LibraryItemsRecyclerAdapter
    var isSelfProfile = false
    private var playStoreLoginDialog: AlertDialog? = null

    /**
     * Requesting hides both the list and the hint, Success fills or hides the list, and Failure
     * shows the hint in place of the list.
     */
    private val thirdpartyInstareadsObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {
                fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).visibility = GONE
                fragmentView.findViewById<AppCompatTextView>(R.id.oblatiaHint).visibility = GONE
            }
            is IRNetworkResult.Success -> {
                fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).visibility = VISIBLE
                // A safe cast, so a body of any other type becomes null and falls through to the
                // hint branch below.
                val thirdPartyBooksList: ThirdPartyBookItemsList? = it.response.body() as? ThirdPartyBookItemsList

                // For the self profile the fetched body is not used; the list comes from local
                // prefs or the nag is shown, depending on the subscription.
                if (isSelfProfile) {

                    if (isSubscribedUser) {
                        if (!isSelfProfile) {
                            fragmentView.findViewById<AppCompatTextView>(R.id.oblatiaHint).visibility = VISIBLE
                            fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).visibility = GONE
                        } else {
                            updateUserLibraryBooksInUI()
                        }
                    } else {
                        updateMiniNagVisibility()
                    }
                } else {
                    // A null or empty remote library counts as "nothing to show" and swaps the
                    // list for the hint text.
                    if (thirdPartyBooksList?.library != null && thirdPartyBooksList.library.isNotEmpty()) {
                        viewAllList = thirdPartyBooksList.library
                        // Groups the flat list into filter categories; updateOblaTiaBooks then
                        // sorts them and spreads them over the child adapters.
                        oblatiaBooksList = LibraryDataHelper.generateCategoriesWithThirdPartyLibraryFilters(fragmentView.context, thirdPartyBooksList.library, isSelfProfile)
                        updateOblaTiaBooks()
                    } else {
                        fragmentView.findViewById<AppCompatTextView>(R.id.oblatiaHint).visibility = VISIBLE
                        fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).visibility = GONE
                    }
                }
            }

            is IRNetworkResult.Failure -> {

                fragmentView.findViewById<AppCompatTextView>(R.id.oblatiaHint).visibility = VISIBLE
                fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).visibility = GONE
            }
        }
    }

    // Reacts to the SKU reload triggered by the retry action of the play store dialog
    private val loadSkuLiveData = Observer<Boolean> {
        // Only a true emission acts; false is ignored.
        if (it) {
            if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
                playStoreLoginDialog?.hide()
                SessionManagerHelper.getInstance().loadSkuLiveData.removeObservers(this)
            } else {
                playStoreLoginDialog?.hide()
                context?.let { ctx ->
                    val intent = Intent(ctx, IRMainNagActivity::class.java)
                    intent.putExtra("extra_source", "Discover")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent, null)
                }
            }
        }
    }

    /**
     * Only the self profile reacts. A subscriber's library is rebuilt, and a non-subscriber who is
     * online sees the mini nag in place of the list; offline, the views stay as networkObserver
     * left them.
     */
    private val parentFragmentVisibilityObserver = Observer<Boolean> {
        isParentFragVisible = it

        if (isSelfProfile) {
            isSubscribedUser = IRBillingManager.getInstance(fragmentView.context).isSubscribedUser

            if (isSubscribedUser) {
                updateUserLibraryBooksInUI()
            } else {
                if (isConnected) {
                    fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).visibility = GONE
                    fragmentView.findViewById<View>(R.id.mini_nag_subscribe).visibility = VISIBLE
                }
            }
        }
    }

    /**
     * Online hides the empty and hint texts and loads data for the current mode; offline shows the
     * no-network text and hides the categories and nag.
     */
    val networkObserver = Observer<Boolean> {
        isConnected = it
        if (isConnected) {
            fragmentView.findViewById<AppCompatTextView>(R.id.noOblaTiaCardsFound).visibility = GONE
            fragmentView.findViewById<AppCompatTextView>(R.id.oblatiaHint).visibility = GONE
            fragmentView.findViewById<LinearLayout>(R.id.categoryItemLayout).visibility = VISIBLE
            fragmentView.findViewById<View>(R.id.mini_nag_subscribe).visibility = GONE

            // The top-3 cover images are fetched only when the session has none yet; the result
            // reaches the cover observer registered in onCreateView.
            if (SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value.isNullOrEmpty()) {
                accountViewModel.getPopularCategoryTop3Images()
            }
            if (!isSelfProfile) {
                // Another user's library is requested by login_id, and the reply arrives through
                // thirdpartyInstareadsObserver.
                cardsViewModel.getLibraryOfOtherUser(userProfile?.login_id ?: 0L)
            } else {
                updateUserLibraryBooksInUI()
            }
        } else {
            fragmentView.findViewById<AppCompatTextView>(R.id.noOblaTiaCardsFound).text = resources.getString(R.string.no_network_string)
            fragmentView.findViewById<AppCompatTextView>(R.id.noOblaTiaCardsFound).visibility = VISIBLE
            fragmentView.findViewById<AppCompatTextView>(R.id.oblatiaHint).visibility = GONE
            fragmentView.findViewById<LinearLayout>(R.id.categoryItemLayout).visibility = GONE
            fragmentView.findViewById<View>(R.id.mini_nag_subscribe).visibility = GONE
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        fragmentView = inflater.inflate(R.layout.fragment_third_party_instareads, container, false)
        loadingView = inflater.inflate(R.layout.loading_dialog_layout, container, false)
        // Inflated with a null parent so it can later be set as the content view of an
        // AlertDialog.
        playStoreDialogView = inflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)
        // ViewModelProvider(this) scopes the view model to this fragment, not to the host
        // activity.
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)

        arguments?.let { bundle ->
            userProfile = bundle.getSerializable("profileData") as? profileDataPref
            isSelfProfile = bundle.getBoolean("selfProfile")
        }

        // Bound to viewLifecycleOwner, so these observers are removed when the view is destroyed.
        // LiveData delivers nothing before the view lifecycle is started, and by then
        // accountViewModel and the adapters below are set.
        cardsViewModel.thirdpartyOblatiaBooks.observe(viewLifecycleOwner, thirdpartyInstareadsObserver)
        SessionManagerHelper.getInstance().isParentFragmentVisible.observe(viewLifecycleOwner, parentFragmentVisibilityObserver)
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, networkObserver)


        // Reads the LiveData's value again instead of the argument, and treats null as an empty
        // cover list.
        SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.observe(viewLifecycleOwner, object : Observer<ArrayList<String>> {
            override fun onChanged(it: ArrayList<String>) {
                fragmentView.findViewById<LinearLayout>(R.id.thirdPartyMiniNagCovers)
                        .findViewById<IRNagBookCoversLayout>(R.id.miniNagBookCoversLayout)
                        .loadBookCoverImages(SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value
                                ?: ArrayList(), true)
            }
        })

        accountViewModel = ViewModelProvider(this).get(AccountFragViewModel::class.java)
        isSubscribedUser = IRBillingManager.getInstance(fragmentView.context).isSubscribedUser

        // Order matters: the child adapters must exist before setUpSectionRecyclerView passes them
        // in, or the lateinit access throws.
        setUpChildSectionRecyclerView()
        setUpSectionRecyclerView()
        setOnClickListeners()

        return fragmentView
    }

    /**
     * All five start empty and are filled later through updateDataSet when matching sections
     * arrive.
     */
    private fun setUpChildSectionRecyclerView() {
        ongoingBooksAdapter = LibraryItemsRecyclerAdapter(emptyList(), LibraryFilterThirdParty.IN_PROGRESS.ordinal, onLibraryItemClickListener, onBookClickListener, true)
        yetToStartBooksAdapter = LibraryItemsRecyclerAdapter(emptyList(), LibraryFilterThirdParty.YET_TO_START.ordinal, onLibraryItemClickListener, onBookClickListener, true)
        downloadBooksAdapter = LibraryItemsRecyclerAdapter(emptyList(), LibraryFilterThirdParty.DOWNLOAD.ordinal, onLibraryItemClickListener, onBookClickListener, true)
        finishedBooksAdapter = LibraryItemsRecyclerAdapter(emptyList(), LibraryFilterThirdParty.FINISHED.ordinal, onLibraryItemClickListener, onBookClickListener, true)
        someSuggestionsAdapter = LibraryItemsRecyclerAdapter(emptyList(), LibraryFilterThirdParty.SOME_SUGGESTION.ordinal, onLibraryItemClickListener, onBookClickListener, true)
    }

    private fun setUpSectionRecyclerView() {
        librarySectionedAdapter = LibrarySectionedAdapter(
                fragmentView.context, oblatiaBooksList, ongoingBooksAdapter,
                yetToStartBooksAdapter, downloadBooksAdapter, finishedBooksAdapter, someSuggestionsAdapter,
                viewAllClickListener,
                onBookClickListener, onLibraryItemClickListener, true
        )
        // oblatiaBooksList is still empty here, so the list starts with no sections until data
        // arrives.
        librarySectionedAdapter.updateTotalDataSet(oblatiaBooksList)

        // The RecyclerView gets a vertical LinearLayoutManager and the sectioned adapter once
        // here; the update methods set both again after each rebuild.
        fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).layoutManager = LinearLayoutManager(fragmentView.context)
        fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).adapter = librarySectionedAdapter
    }

    //library section complete data processing for adapters--------------------------------------
    private var viewAllClickListener: LibrarySectionViewHolder.LibViewAllClickListener = object : LibrarySectionViewHolder.LibViewAllClickListener {
        // Opens the full section screen only when categoryName matches a LibraryFilterThirdParty
        // value, ignoring case; any other header does nothing.
        override fun onViewAllClicked(categoryName: String, position: Int) {

            var selectedSection = ""
            for (filter in LibraryFilterThirdParty.values()) {
                if (filter.value.equals(categoryName, true)) {
                    selectedSection = filter.value
                }
            }

            if (categoryName.equals(selectedSection, true)) {
                context?.let { ctx ->
                    val intent = Intent(ctx, SelectedLibSectionActivity::class.java)
                    intent.apply {
                        // The books travel through the session singleton instead of an intent
                        // extra, as a shallow copy, so reassigning viewAllList later does not
                        // change what the opened screen shows.
                        SessionManagerHelper.getInstance().viewAllProfileLibraryBooks = ArrayList(viewAllList)
                        putExtra("is_from_thirdparty_profile", true)
                        putExtra(
                                "is_from_self_profile",
                                isSelfProfile
                        )
                        // On the self profile the suggestions header, compared case-sensitively
                        // here, is opened under the library suggestion title; every other section
                        // keeps its own name.
                        if (isSelfProfile && categoryName.equals(
                                        getString(R.string.some_suggestion),
                                        false
                                )
                        ) {
                            putExtra(
                                    "selected_category",
                                    fragmentView.context.resources.getString(
                                            R.string.library_suggestion_books_title
                                    )
                            )
                        } else {
                            putExtra("selected_category", categoryName)
                        }
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent, null)
                }
            }
        }

    }
    /**
     * Item-level actions are empty, so this library can be browsed but not edited from here.
     */
    private val onLibraryItemClickListener = object : LibraryItemClickListener {
        override fun addOrRemoveFromDownloads(type: Any, selection: Int, bookObject: BooksItem, position: Int) {}

        override fun onBookAddedToLib(selection: Int, bookObject: BooksItem, position: Int) {}

        override fun onBookRemoveFromLib(selection: Int, bookObject: BooksItem, position: Int) {}

        override fun shareBook(bookObject: BooksItem) {}

        override fun updateMarkAsFinishedState(selection: Int, bookObject: BooksItem) {}

    }

    /**
     * Only a book tap navigates; author and audiobook taps do nothing.
     */
    private val onBookClickListener = object : OnBookClickListener {

        override fun onAuthorSelected(bookObject: BooksItem, position: Int) {

        }

        override fun onAudioBookSelected(fullaudiobooksItem: BooksItem) {

        }

        // Also used as the "title" extra of the book overview screen.
        override fun getFromSource(): String {
            return resources.getString(R.string.bottom_nav_library_text)
        }

        override fun onBookSelected(it: BooksItem) {
            // The chosen book is handed over through the session singleton before the overview
            // activity starts.
            SessionManagerHelper.getInstance().intentExtraBookObj = it
            context?.let { ctx ->
                val intent = Intent(ctx, BookOverViewActivity::class.java)
                intent.putExtra("title", getFromSource())
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent, null)
            }

        }

    }

    /**
     * A non-subscriber gets the nag and nothing else. For a subscriber it builds sections from the
     * stored library, or, when that is empty, a single suggestions section, then rebinds and shows
     * the list.
     */
    private fun updateUserLibraryBooksInUI() {
        if (!isSubscribedUser) {
            updateMiniNagVisibility()
            return
        }
        fragmentView.findViewById<LinearLayout>(R.id.thirdPartyNagVariant1).visibility = GONE
        if (UserAccountPrefsHelper.getInstance(fragmentView.context).libraryBooksList.isNotEmpty()) {

            oblatiaBooksList = ArrayList()
            viewAllList = ArrayList()
            // Copied so later changes to the prefs list do not reach the data behind the "view
            // all" screen.
            viewAllList = ArrayList(UserAccountPrefsHelper.getInstance(fragmentView.context).libraryBooksList)

            oblatiaBooksList = LibraryDataHelper.generateCategoriesWithThirdPartyLibraryFilters(fragmentView.context, viewAllList, isSelfProfile)

            // Sorting by order puts sections in filter-ordinal order, e.g. orders 3, 0, 1 become
            // 0, 1, 3.
            oblatiaBooksList.sortWith(compareBy<CategoryItem> {
                it.order
            })

            // Only the in-progress, yet-to-start and finished sections feed their child adapters
            // here; sections with any other order are passed on only inside the section list.
            for (item in oblatiaBooksList) {
                when (item.order) {
                    LibraryFilterThirdParty.IN_PROGRESS.ordinal -> {
                        ongoingBooksAdapter.updateDataSet(item.books ?: emptyList())
                    }
                    LibraryFilterThirdParty.YET_TO_START.ordinal -> {
                        yetToStartBooksAdapter.updateDataSet(item.books ?: emptyList())
                    }
                    LibraryFilterThirdParty.FINISHED.ordinal -> {
                        finishedBooksAdapter.updateDataSet(item.books ?: emptyList())
                    }
                }
            }

            librarySectionedAdapter.updateTotalDataSet(oblatiaBooksList)
            fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).layoutManager = LinearLayoutManager(fragmentView.context)
            fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).adapter = librarySectionedAdapter

        } else {
            // A single section built from the session's suggested books, whose count is the size
            // of that list.
            val someSuggestedCategoryItem = CategoryItem(
                    SessionManagerHelper.getInstance().suggestedBooks,
                    null,
                    getString(R.string.some_suggestion),
                    0,
                    null,
                    false,
                    SessionManagerHelper.getInstance().suggestedBooks.size
            )
            oblatiaBooksList = ArrayList()
            oblatiaBooksList.add(someSuggestedCategoryItem)
            someSuggestionsAdapter.updateDataSet(SessionManagerHelper.getInstance().suggestedBooks)
        }
        // Runs for both branches, so even a suggestions-only list ends up bound and visible.
        librarySectionedAdapter.updateTotalDataSet(oblatiaBooksList)
        fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).layoutManager = LinearLayoutManager(fragmentView.context)
        fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).adapter = librarySectionedAdapter
        fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).visibility = VISIBLE
    }

    /**
     * Another user's path: an empty section list leaves the current UI as it was. The self profile
     * only refreshes the nag here.
     */
    private fun updateOblaTiaBooks() {

        if (!isSelfProfile) {
            if (oblatiaBooksList.size > 0) {

                oblatiaBooksList.sortWith(compareBy{
                    it.order
                })

                for (item in oblatiaBooksList) {
                    when (item.order) {
                        LibraryFilterThirdParty.IN_PROGRESS.ordinal -> {
                            ongoingBooksAdapter.updateDataSet(item.books ?: emptyList())

                        }
                        LibraryFilterThirdParty.YET_TO_START.ordinal -> {
                            yetToStartBooksAdapter.updateDataSet(item.books ?: emptyList())

                        }
                        LibraryFilterThirdParty.FINISHED.ordinal -> {
                            finishedBooksAdapter.updateDataSet(item.books ?: emptyList())

                            // Publishes the finished-book count to the host; the cast requires the
                            // host to be ThirdPartyProfileActivity, or it throws
                            // ClassCastException.
                            if (!isSelfProfile) {
                                (activity as ThirdPartyProfileActivity).finishedCount.value = item.books?.size ?: 0
                            }
                        }
                    }
                }

                librarySectionedAdapter.updateTotalDataSet(oblatiaBooksList)
                fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).layoutManager = LinearLayoutManager(fragmentView.context)
                fragmentView.findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).adapter = librarySectionedAdapter
            }
        } else {
            updateMiniNagVisibility()
        }
    }

    /**
     * Re-reads the subscription on every return, so a change made while another activity was in
     * front is shown when the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        if (isParentFragVisible) {

            isSubscribedUser = IRBillingManager.getInstance(fragmentView.context).isSubscribedUser

            if (isSelfProfile) {

                if (isSubscribedUser) {
                    updateUserLibraryBooksInUI()
                    fragmentView.findViewById<View>(R.id.mini_nag_subscribe).visibility = GONE
                } else {
                    if (isConnected) {
                        updateMiniNagVisibility()
                    } else {
                        // Offline non-subscriber: the empty-state text shows whatever text it last
                        // had, and everything else is hidden.
                        fragmentView.findViewById<AppCompatTextView>(R.id.noOblaTiaCardsFound).visibility = VISIBLE
                        fragmentView.findViewById<AppCompatTextView>(R.id.oblatiaHint).visibility = GONE
                        fragmentView.findViewById<LinearLayout>(R.id.categoryItemLayout).visibility = GONE
                        fragmentView.findViewById<View>(R.id.mini_nag_subscribe).visibility = GONE
                    }
                }
            }
        }
    }

    private fun setOnClickListeners() {
        fragmentView.findViewById<LinearLayout>(R.id.thirdPartyNagVariant1).findViewById<AppCompatButton>(R.id.tryOblatiaBtn).setOnClickListener {
            // Short 142 ms haptic tap before acting on the click.
            HapticFeedbackUtil.vibrate(requireContext(), 142L)
            // A null network value counts as offline, which gives the toast below.
            if (SessionManagerHelper.getInstance().networkLiveData.value ?: false) {

                // Billing not connected: showLoadingDialog must run before playStoreIconClickable,
                // because it may inflate a new dialog view that the listeners must bind to.
                if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
                    showLoadingDialog()
                    playStoreIconClickable()
                } else {

                    context?.let { ctx ->
                        val intent = Intent(ctx, IRMainNagActivity::class.java)
                        // Same nag activity as the dialog retry path, but tagged with source
                        // "Profile".
                        intent.putExtra("extra_source", "Profile")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ctx.startActivity(intent, null)
                    }


                }
            } else {
                Toast.makeText(fragmentView.context, resources.getString(R.string.no_internet_taost_message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateMiniNagVisibility() {
        // Users who have subscribed before see the plain subscribe label, and first-timers see the
        // 7-day free trial text.
        val hasSubscribed = IRBillingManager.getInstance(fragmentView.context).hasSubscribedAtLeastOnce()
        fragmentView.findViewById<LinearLayout>(R.id.thirdPartyNagVariant1).findViewById<AppCompatButton>(R.id.tryOblatiaBtn).text =
                if (hasSubscribed) fragmentView.context.resources.getString(R.string.subscribe_btn_text) else fragmentView.context.resources
                        .getString(R.string.try_oblatia_7_days_free_text)

        fragmentView.run {
            if (isSelfProfile) {
                findViewById<LinearLayout>(R.id.thirdPartyNagVariant1).visibility = VISIBLE

                // A subscriber sees the list; a non-subscriber sees the mini nag with the cached
                // top-3 covers (an empty list when none are loaded yet) in place of the list.
                if (isSubscribedUser) {
                    findViewById<View>(R.id.mini_nag_subscribe).visibility = GONE
                    findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).visibility = VISIBLE
                } else {
                    findViewById<RecyclerView>(R.id.thirdPartylibraryBooksRecyclerView).visibility = GONE
                    findViewById<View>(R.id.mini_nag_subscribe).visibility = VISIBLE
                    findViewById<LinearLayout>(R.id.thirdPartyMiniNagCovers)
                            .findViewById<IRNagBookCoversLayout>(R.id.miniNagBookCoversLayout)
                            .loadBookCoverImages(SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value ?: ArrayList(), true)
                }
            } else {
                // Another user's profile never shows the subscribe nag.
                findViewById<View>(R.id.mini_nag_subscribe).visibility = GONE
            }
        }
    }


    /**
     * Resets the retry line to the "already signed in" text, a tab, then a clickable retry link,
     * so each newly shown dialog starts with the same prompt.
     */
    fun showDefaultLayoutInputs() {

        playStoreDialogView.findViewById<TextView>(R.id.retry_login)!!.text =
                fragmentView.context?.resources?.getString(R.string.already_signed_in) + "\t"
        playStoreDialogView.findViewById<TextView>(R.id.retry_login)!!.append(
                getSignInSpannableString(
                        fragmentView.context.resources.getString(R.string.retry)
                )
        )
    }

    /**
     * The link's click calls callOnClick on the whole retry TextView, so tapping the link runs the
     * retry listener set in playStoreIconClickable. The underline is removed and the login colour
     * covers the full message.
     */
    private fun getSignInSpannableString(message: CharSequence): SpannableString {
        val spannableString = AppUtils.makeLinkSpan(
                message,
                object : ClickableSpan() {
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }

                    override fun onClick(widget: View) {
                        playStoreDialogView.findViewById<TextView>(R.id.retry_login)!!.callOnClick()
                    }
                }
        )
        spannableString.setSpan(
                ForegroundColorSpan(
                        ContextCompat.getColor(
                                fragmentView.context,
                                R.color.login_text_color
                        )
                ), 0, message.length, 0
        )
        return spannableString
    }

    private fun showLoadingDialog() {

        val builder: AlertDialog.Builder = AlertDialog.Builder(fragmentView.context)

        // A view can have only one parent, so a view still attached to an earlier dialog is
        // detached first; an unattached view is replaced by a freshly inflated one.
        if (playStoreDialogView.parent != null) {
            (playStoreDialogView.parent as ViewGroup).removeView(playStoreDialogView)
        } else {
            playStoreDialogView = layoutInflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)
        }
        builder.setView(playStoreDialogView)
        playStoreLoginDialog = builder.create()
        // The retry text is filled before show, so the dialog never appears with an empty line.
        showDefaultLayoutInputs()
        playStoreLoginDialog?.show()

    }

    private fun playStoreIconClickable() {
        playStoreDialogView.findViewById<Button>(R.id.login_play_store)
                .setSingleOnClickListener {
                    // Returns null when no Play Store app is installed, which leads to the toast.
                    val intent = fragmentView.context.packageManager.getLaunchIntentForPackage("com.android.vending")
                    if (intent != null) {
                        startActivity(intent)
                    } else {
                        Toast.makeText(fragmentView.context, "There is no play store app available", Toast.LENGTH_LONG).show()
                    }
                }

        playStoreDialogView.findViewById<TextView>(R.id.textSkipForNowPlayStore)
                .setSingleOnClickListener {
                    // hide keeps the dialog object, so playStoreLoginDialog can still be shown or
                    // hidden later, for example by the SKU observer.
                    playStoreLoginDialog?.hide()
                }

        playStoreDialogView.findViewById<TextView>(R.id.retry_login)
                .setSingleOnClickListener {
                    // Registered before the billing manager is cleared and fetched again, so the
                    // SKU reload handled in loadSkuLiveData is seen. Retrying again adds the same
                    // observer with the same owner, which LiveData ignores.
                    SessionManagerHelper.getInstance().loadSkuLiveData.observe(
                            viewLifecycleOwner,
                            loadSkuLiveData
                    )
                    IRBillingManager.getInstance(fragmentView.context).clear()
                    IRBillingManager.getInstance(fragmentView.context)
                    playStoreLoginDialog?.dismiss()
                }
    }

    override fun onDayNightApplied(mode: Int) {
        // Only MODE_NIGHT_NO gets dark text on white; every other mode, including follow-system,
        // gets white text on black.
        if (mode == AppCompatDelegate.MODE_NIGHT_NO) {
            fragmentView.findViewById<LinearLayout>(R.id.thirdPartyNagVariant1).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
            fragmentView.findViewById<AppCompatTextView>(R.id.mini_nag_header_accounttab_new_1).setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
            fragmentView.findViewById<AppCompatTextView>(R.id.oblatiaHint).setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
            fragmentView.findViewById<AppCompatTextView>(R.id.noOblaTiaCardsFound).setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
        } else {
            fragmentView.findViewById<AppCompatTextView>(R.id.oblatiaHint).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
            fragmentView.findViewById<LinearLayout>(R.id.thirdPartyNagVariant1).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
            fragmentView.findViewById<AppCompatTextView>(R.id.mini_nag_header_accounttab_new_1).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
            fragmentView.findViewById<AppCompatTextView>(R.id.noOblaTiaCardsFound).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
        }
    }
}
