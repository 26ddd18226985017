package co.oblatia.android.fragment

import android.animation.TimeAnimator
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Vibrator
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.adapter.CardShareClickListener
import co.oblatia.android.adapter.CardsDataRecyclerAdapter
import co.oblatia.android.adapter.CardsFilterRecyclerAdapter
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.toast
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.model.CardsFilterCategoryItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.Profile
import co.oblatia.android.model.Stats
import co.oblatia.android.model.UserProfileResult
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.ProfileListAdapter
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.CommonProfileViewModel
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackListener
import android.content.Context
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.analytics.GAConstants
import android.annotation.SuppressLint
import android.os.Build
import android.os.VibrationEffect
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatSpinner
import co.oblatia.android.analytics.AnalyticsDispatcher
import co.oblatia.android.analytics.event.AnalyticsEvent
import co.oblatia.android.model.SaveLikesModel
import java.util.ArrayList
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SearchView
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import android.app.PendingIntent
import android.text.TextUtils
import android.view.MotionEvent
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import co.oblatia.android.activity.BookCardsViewActivity
import co.oblatia.android.app.AppSelectedReceiver
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.utils.ShareUtils
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.Duration
import com.yuyakaido.android.cardstackview.RewindAnimationSetting
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting
import io.branch.referral.Branch
import io.branch.referral.BranchError
import timber.log.Timber
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.helper.CardsHelper
import android.widget.AdapterView
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.model.BookCardsResponse
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.recyclerview.widget.LinearLayoutManager
import co.oblatia.android.helper.setMargins
import co.oblatia.android.helper.toArrayList
import co.oblatia.android.model.ProfileSearch
import co.oblatia.android.model.CardsFilters
import android.widget.Toast
import co.oblatia.android.model.UserProfileMain
import android.util.Log
import android.view.animation.LinearInterpolator
import androidx.recyclerview.widget.DefaultItemAnimator
import com.yuyakaido.android.cardstackview.StackFrom
import com.yuyakaido.android.cardstackview.SwipeableMethod
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import android.widget.TextView
import co.oblatia.android.activity.AccountActivity
import kotlin.math.roundToInt

/**
 * Acts as the CardStackListener of its own layout manager, so swipe, appear and drag events from
 * the stack arrive in the overrides below. It is also the filterCategories callback that
 * onCardsFilterResult gives to CardsFilterRecyclerAdapter, so the adapter can report whether any
 * category is selected.
 */
class CardsFragment : Fragment(), CardStackListener, filterCategories {

    companion object {
        /**
         * Sets an empty Bundle so arguments is never null. onCreateView then falls back to its
         * defaults, for example cards_count -1 and an empty extra_source. An empty source matches
         * neither mode, so networkObserver starts no load and updateViewsBasedonIntentSource takes
         * its non-standalone branch.
         */
        fun newInstance() = CardsFragment().apply {
            arguments = Bundle()
        }

        /**
         * Refreshes the user profile only when the posted value is true, the fragment is connected
         * and visible, and a login email is stored. The profile arrives in userProfileObserver,
         * which stores the stats only while Following is the selected toggle. The fragment is
         * passed in explicitly, so the Observer field of the same name just forwards to this
         * function.
         */
        fun updateUserStatsObserver(fragment: CardsFragment, value: Boolean) {
            if (value) {
                if (fragment.isConnected) {
                    if (fragment.isVisible) {
                        if (UserAccountPrefsHelper.getInstance(fragment.fragmentRootView.context).emailFromAccount.isNotEmpty()) {
                            fragment.commonProfileViewModel.getUserProfileData()
                        }
                    }
                }
            }
        }
    }

    /**
     * Root view inflated in onCreateView, and nearly every view lookup goes through it. A member
     * that touches it before onCreateView throws UninitializedPropertyAccessException. The
     * companion function reads its context.
     */
    internal lateinit var fragmentRootView: View
    /**
     * Cards currently in the stack; processCardsResponse replaces the whole list and the next-book
     * countdown empties it. manager.topPosition indexes into it and equals its size once the last
     * card has been swiped, which is why the button handlers return early on that value.
     */
    private var cardsList: List<CardsItem> = arrayListOf()

    private lateinit var cardsDataAdapter: CardsDataRecyclerAdapter

    private lateinit var cardsFliterAdapter: CardsFilterRecyclerAdapter

    // Created lazily at the time of the first call
    private val manager: CardStackLayoutManager by lazy {
        // Built on first access, which happens in initializeCards inside onCreateView, so
        // fragmentRootView is already set by then. Passing this registers the fragment as the
        // stack's listener.
        CardStackLayoutManager(fragmentRootView.context, this)
    }
    /**
     * Resource names resolved at run time with getIdentifier in the raw folder; a missing name
     * gives 0 as the resource id.
     */
    private val NO_RECOMMENDATION_IMAGE_RES_NAME =
        "cards_recommendation_over"
    private val CARDS_OOPS_IMAGE_RES_NAME = "cards_oops_image"
    private val SERVER_DOWN_IMAGE_RES_NAME = "server_down_image"
    private val CARD_ALERT_ICON = "card_alert_icon"

    private lateinit var commonProfileViewModel: CommonProfileViewModel
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var animationDrawable: Drawable
    /**
     * Counts taps that arrive within MULTI_TAP_INTERVAL of each other in onCardStackTouch;
     * reaching 5 turns on the debug view.
     */
    private var debugCounter = 0
    /**
     * The like and dismiss buttons set this to true before calling swipe(), so onCardSwiped stops
     * before its gesture-only logging and like recording. onCardDragging sets it back to false
     * whenever the user drags a card by hand.
     */
    private var isFromClick = false
    private lateinit var profileSearchAdapter: ProfileListAdapter
    private var countTimer: CountDownTimer? = null
    private lateinit var animator: TimeAnimator
    private lateinit var vibrator: Vibrator
    /**
     * Set when Following was picked while logged out and the spinner was pushed back to Trending.
     * The next Trending selection then clears this flag instead of clearing
     * isLoginFromCardsFragment, so a later sign-in can still resume Following.
     */
    private var isTrendingFromFollowing = false
    /**
     * Last value from the network LiveData. It gates requests, the oops layouts and the flushes on
     * pause and hide.
     */
    private var isConnected = false
    private var cardsFliterList = listOf<CardsFilterCategoryItem>()
    /**
     * Total cards of the open book. It comes from the arguments (default -1) and then from the
     * book cards response. In book mode, a top position equal to this value means every card was
     * swiped, and the next-book countdown starts.
     */
    internal var cardsCount = 0
    /**
     * True when at least one filter category has status 1. It picks the filter-applied tag and
     * texts for the empty-state screens, and decides whether the Following and Trending loads pass
     * filter ids.
     */
    private var anyFilterAppiled = false
    private var baseOffSetValue = 0
    /**
     * Offset sent with every recommended-cards request. Every assignment in this class writes 0,
     * so each request asks for the first page.
     */
    private var offsetLimit = 0
    /**
     * True when the last recommended page held exactly RECOMMENDED_CARDS_LIMIT cards. onCardSwiped
     * reads it when a full page has been swiped to its last card.
     */
    private var hasNextSetOfRecommendationCards = false
    private var shouldRewindCard = false
    private var silentLoading = false
    private var fromShareSource = ""

    /**
     * Marks that the Following feed was asked for and should load as soon as it can.
     * followClickListener, the spinner listener and signInFromCardsFollowing set it;
     * onHiddenChanged and checkForFollowingCards act on it.
     */
    private var shouldForceFollowingEndPoint = false

    /**
     * Set when the empty-state button sends the user to the discover screen. The next time the
     * standalone tab is shown, onHiddenChanged reloads recommendations from offset 0 and clears
     * the flag.
     */
    private var doWeNeedToForceRefreshUI = false

    /**
     * Card the book should open at. It comes first from the arguments; bookCardsObserver then
     * replaces it with the id stored for the book, unless the fragment was opened from a share
     * link.
     */
    private var lastViewedCardId: Long = 0

    /**
     * Object id of the open book. It keys the stored last-viewed card and the stored last preview
     * toggle, and is filled from the arguments and from the book cards response.
     */
    private var selectedBookObjId: String = ""
    internal lateinit var cardsViewModel: CardsViewModel
    /**
     * When true, isUserFollowingAndFilterApplied posts Requesting after starting the unfiltered
     * Following load, so the loader shows.
     */
    private var followingUniversalLoading: Boolean = false
    /**
     * Value of the extra_source argument. It is compared with the AppConstants mode values
     * throughout, to choose between standalone-tab and book-overview behaviour.
     */
    private var intentSource: String = ""
    /**
     * Text of the selected book-preview spinner item, compared as a string with the oblatia,
     * community and all resources. bookCardsObserver uses it to choose the empty-state hint.
     */
    private var currentSelectedToggleBookPreview: String = "Oblatia"
    /**
     * Defaults select the Oblatia book preview and the Trending recommendation toggle.
     */
    private var currentSelectedToggleRecommendation = "Trending"

    /**
     * True from an apply or clear of filters until the next recommended result or failure. While
     * it is set, updatedCardFilterScreen(false) empties the stack and shows the loader instead of
     * the old cards.
     */
    private var isFreshFilterCall: Boolean = false
    /**
     * Summary type and category of the open book, filled by onBookResult and passed to the card
     * analytics events. Both stay empty until that result arrives.
     */
    private var bookSummaryType = ""
    private var bookCateogryName = ""

    /**
     * Makes sure the filter categories are requested only once from the Trending branch of the
     * spinner listener.
     */
    private var isCardFilterListApplied: Boolean = false

    private var userFirstVisit: Boolean = true
    private var internalUIUpdatePreferences: SharedPreferences? = null

    /**
     * Cards unliked or skipped, and cards liked, in this session but not yet sent.
     * saveAllLikesAndMetricsData drains both lists together; for a logged-in user,
     * checkForBatchUpdateOfLikesAndMetrics also drains them once they hold at least 15 entries
     * between them. isLikedCard reads the like list as well.
     */
    private var cardActionUnLikeList: MutableList<CardsItem> = ArrayList()
    private var cardActionLikeList: MutableList<CardsItem> = ArrayList()
    /**
     * Liked cards from the local store, grouped by book and kept current by
     * livedataLikedCardObserver; isLikedCard searches this list.
     */
    private var livedatalikedCardsBooksList: List<BookCardsItem> = ArrayList()

    private val updateUserStatsObserver = Observer<Boolean> {
        updateUserStatsObserver(this, it)
    }

    /**
     * Redraws every card when the session helper reports deleted local likes, so cards bound
     * through isLikedCardValue show the change.
     */
    private val localLikedDeleteObserver = Observer<Boolean> {
        onLocalLikedDeleteChanged(it)
    }

    /**
     * Handles taps in the recommended-users list that is shown when the user follows nobody.
     */
    private val profileClickListener = object : ProfileListAdapter.ProfileClickListener {
        override fun searchProfileClickListener(profileData: List<UserProfileResult>, i: Int) {
            // The user's own profile opens the profile tab of BottomNavigationActivity; anyone
            // else opens ThirdPartyProfileActivity with that login id as an extra.
            if (profileData[i].userprofile.login_id == userPrefsHelper.loginId) {
                context?.let { context ->
                    val intent = Intent(context, BottomNavigationActivity::class.java)
                    intent.putExtra("openProfileTab", true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent, null)
                }

            } else {
                context?.let { context ->
                    val intent = Intent(context, ThirdPartyProfileActivity::class.java)
                    intent.putExtra("loginId", profileData[i].userprofile.login_id)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent, null)
                }

            }
        }

        // When the user is online and logged in, follows the user, marks Following as pending, and
        // re-enables the following button and filter icon that processProfileResponse disabled.
        // Otherwise it shows a login or no-internet toast.
        override fun followClickListener(profile: UserProfileResult, i: Int) {
            if (isConnected) {
                if (userPrefsHelper.emailFromAccount.isNotEmpty()) {
                    cardsViewModel.followOtherUser(profile.userprofile.login_id)
                    shouldForceFollowingEndPoint = true
                    fragmentRootView.findViewById<RelativeLayout>(R.id.relative_following)
                        .setBackgroundResource(R.drawable.free_book_share_bg)
                    fragmentRootView.findViewById<RelativeLayout>(R.id.relative_following).isEnabled =
                        true
                    fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled =
                        true
                    fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).alpha =
                        1f

                    val model = Stats("", 0, 0, 0)

                    // Raises the stored follows count locally, so isUserFollowingAndFilterApplied
                    // sees a positive count without fetching the profile again. Missing stats
                    // start from Stats() and a null count from 0, so a first follow stores 1.
                    val currentModel = userPrefsHelper.getUserStatsDataInPref()
                        ?: Stats()
                    currentModel.follows = (currentModel.follows ?: 0) + 1

                    userPrefsHelper.updateUserStatsDataInPrefs(currentModel)


                } else {
                    fragmentRootView.context.toast("Please do login to follow!...")
                }

            } else {
                fragmentRootView.context.toast(resources.getString(R.string.no_internet_taost_message))
            }

        }

    }

    private val TO_CHECK_ISLOGIN_SUCCESS = 101
    /**
     * Counts right swipes made while logged out; checkCanShowLoginDialog shows the dialog when it
     * reaches 10 and resets it to 0.
     */
    private var counterToShowLoginDialog = 0
    /**
     * Time of the previous debug tap in milliseconds, or -1 when no tap sequence is running.
     */
    private var lastDebugTimeStamp = -1L
    private val MULTI_TAP_INTERVAL = 1000
    /**
     * Level given to the next-book progress ClipDrawable. showButtonAnimation resets it to 0 and
     * timerListener raises it on each frame.
     */
    private var currentLevel: Int = 0
    /**
     * True while the next-book countdown ticks, so onPause knows to cancel the animator and the
     * timer.
     */
    private var isCounterRunning = false
    /**
     * Id of the open book, used for the book-cards and next-book requests.
     */
    private var selectedBookId: Long = 0

    private val metricListResponseObserver = Observer<IRNetworkResult> {
        onMetricListResponse(it)
    }

    private val networkObserver = Observer<Boolean> {
        networkObserver(it)
    }

    /**
     * Filter ids applied last; a clear and a forced refresh reset it to empty.
     */
    private var appliedFilterIds = ""

    private val likedCardsObserver = Observer<IRNetworkResult> {
        likedCardsObserver(it)
    }

    private val recommendedCardsResponseObserver = Observer<IRNetworkResult> {
        onRecommendedCardsResult(this, it)
    }

    /**
     * Actions stored in the empty-state button's tag and read back by onNoRecommendationTagClick.
     * Value 1 reopens the filter panel; value 0 switches the toggle or leaves for the discover
     * screen.
     */
    private var TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED = 0
    private val TAG_NO_RECOMMENDATION_FILTER_APPLIED = 1
    private val bookResponseObserver = Observer<IRNetworkResult> {
        onBookResult(this, it)
    }

    /**
     * Recommendation metrics waiting to be sent. saveAllLikesAndMetricsData(true) moves them into
     * the next request; otherwise the list goes to saveCardRecommendationMetric and is cleared
     * only when onMetricListResponse sees HTTP 200.
     */
    private val cardListMetrics = mutableListOf<CardMetrics>()

    private val cardsFilterResponse = Observer<IRNetworkResult> {
        onCardsFilterResult(this, it)
    }

    /**
     * Spinner texts filled by settingSpinnerValues, with positions matching spinner indices:
     * Trending 0 and Following 1 in the first list; oblatia 0, community 1 and all 2 in the
     * second.
     */
    private var cardsSpinnerArrayStandAlone = arrayListOf<String>()
    private var cardsSpinnerArrayBookPreview = arrayListOf<String>()

    /**
     * Callbacks from the cards adapter, for taps on parts of a card and for like lookups.
     */
    private val cardShareClickListener = object : CardShareClickListener {


        // Logs the author tap, then opens BottomNavigationActivity with the author name as an
        // extra.
        override fun onAuthorNameClicked(cardItem: CardsItem) {

            AnalyticsUtils.logAuthorClickEvent(
                fragmentRootView.context,
                cardItem.authorName
            )


            context?.let { context ->
                val intent = Intent(context, BottomNavigationActivity::class.java)
                intent.putExtra("authorName", cardItem.authorName)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent, null)
            }
        }

        // Routes like the profile list: the user's own login id opens the profile tab, and any
        // other id opens ThirdPartyProfileActivity. loginId is converted with toLong before it is
        // compared with the stored id.
        override fun onProfileClicked(profile: Profile) {

            if (profile.loginId.toLong() == userPrefsHelper.loginId) {
                context?.let { context ->
                    val intent = Intent(context, BottomNavigationActivity::class.java)
                    intent.putExtra("openProfileTab", true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent, null)
                }

            } else {
                context?.let { context ->
                    val intent = Intent(context, ThirdPartyProfileActivity::class.java)
                    intent.putExtra("loginId", profile.loginId.toLong())
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent, null)
                }

            }

        }

        override fun onBookTitleClicked(cardItem: CardsItem) {

            AnalyticsUtils.logTitleClickEvent(
                fragmentRootView.context,
                cardItem
            )
            // clicking on the title creates a new default book object to pass to the overview screen

            var bookObj = BooksItem(
                title = cardItem.title,
                objectId = when (intentSource) {
                    // In the standalone tab each card carries its own book, so the card's object
                    // id is used. In book mode, and for any other source, the open book's
                    // selectedBookObjId is used.
                    AppConstants.FROM_NAVIGATION_STANDALONE_TAB -> cardItem.bookObjectId
                    AppConstants.FROM_BOOK_OVERVIEW -> selectedBookObjId
                    else -> selectedBookObjId

                }
            )

            // The book reaches BookOverViewActivity through the session helper, not as an intent
            // extra.
            SessionManagerHelper.getInstance().intentExtraBookObj = bookObj


            context?.let { context ->
                val intent = Intent(context, BookOverViewActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent, null)
            }
        }

        // Shows the debug strip and tints it by the card's recommendation model, matched without
        // regard to case: popular is green, encoder gray, surprise cyan.
        override fun onUpdateDebugViewStrip(recommendedType: String) {

            //base color for not recognizable
            fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).visibility =
                View.VISIBLE

            fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList =
                ColorStateList.valueOf(Color.WHITE)

            if (recommendedType.equals("popular", true)) {

                fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList =
                    ColorStateList.valueOf(Color.GREEN)

            } else if (recommendedType.equals("encoder", true)) {

                fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList =
                    ColorStateList.valueOf(Color.GRAY)

            } else if (recommendedType.equals("surprise", true)) {

                fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList =
                    ColorStateList.valueOf(Color.CYAN)

            } else {

                //strip color for others
                fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList =
                    ColorStateList.valueOf(Color.BLACK)

            }


        }

        // Forwards to isLikedCard, reordering the arguments into its (bookId, cardId) order.
        override fun isLikedCardValue(cardId: Long, bookId: Long): Boolean {
            return isLikedCard(bookId, cardId)
        }

        override fun likedThisCard(cardId: Long, bookId: Long) {

        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Order matters here. The root must exist before initializeCards creates the lazy manager. The
     * clip drawable must be read before timerListener can run. The view models must exist before
     * the arguments block, which may request book contents for a shared link. The observers are
     * bound to viewLifecycleOwner, so they stop when the view is destroyed.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentRootView = inflater.inflate(R.layout.cards_fragment_view, container, false)
        // Used by doSlightVibrate for like haptics.
        vibrator = fragmentRootView.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentRootView.context)
        profileSearchAdapter = ProfileListAdapter(ArrayList(), profileClickListener)
        initializeCards()
        // The swipe layout's background must be a LayerDrawable with a clip_drawable layer, or
        // these casts throw. The clip layer's level is what timerListener animates for the
        // next-book button.
        val background: LayerDrawable =
            fragmentRootView.findViewById<View>(R.id.cards_swipelayout).getBackground() as LayerDrawable
        animationDrawable =
            background.findDrawableByLayerId(R.id.clip_drawable) as ClipDrawable
        // Stays disabled until processCardsResponse shows cards and enables it.
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled =
            false
        animator = TimeAnimator()
        animator.setTimeListener(timerListener)
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)
        commonProfileViewModel = ViewModelProvider(this).get(CommonProfileViewModel::class.java)
        if (arguments != null) {
            arguments?.apply {
                // Defaults apply when a key is missing: cards_count -1, ids 0, strings empty.
                cardsCount = getInt("cards_count", -1)
                selectedBookId = getLong("selected_book_id", 0)
                selectedBookObjId = getString("object_id").orEmpty()
                lastViewedCardId = getLong("last_viewed_card_id", 0)
                bookSummaryType = getString("summary").orEmpty()
                bookCateogryName = getString("category").orEmpty()
                intentSource = getString("extra_source").orEmpty()
                fromShareSource = getString("title").orEmpty()
                // Opened from a share link: request the book's contents by object id straight
                // away.
                if (fromShareSource.isNotEmpty()) {
                    if (fromShareSource == GAConstants.Property.FROM_SHARE_SOURCE) {
                        cardsViewModel.getBookContentsData(selectedBookObjId)
                    }
                }
            }
        }
        // Sets the visibility for the mode and installs spinner adapters. The spinner arrays are
        // still empty at this point; setSpinnersValue fills them and replaces the adapters once
        // the network reports connected.
        updateViewsBasedonIntentSource()
        setClickListeners()

        //Observers
        SessionManagerHelper.getInstance()
            .networkLiveData.observe(viewLifecycleOwner, networkObserver)

        cardsViewModel.cardsFilterCategoryResponse.observe(viewLifecycleOwner, cardsFilterResponse)

        cardsViewModel.bookCardsResponse.observe(viewLifecycleOwner, bookCardsObserver)

        cardsViewModel.likedCardsResponse.observe(viewLifecycleOwner, likedCardsObserver)

        cardsViewModel.selectedBookResponse.observe(viewLifecycleOwner, bookResponseObserver)

        cardsViewModel.recommendedCardsResponse.observe(
            viewLifecycleOwner,
            recommendedCardsResponseObserver
        )

        // Liked cards from the local store keep livedatalikedCardsBooksList in step for
        // isLikedCard.
        cardsViewModel.getCardsFromLocal().observe(viewLifecycleOwner, livedataLikedCardObserver)

        SessionManagerHelper.getInstance().localLikedDeleteData
            .observe(viewLifecycleOwner, localLikedDeleteObserver)

        cardsViewModel.metricsListResponseData.observe(
            viewLifecycleOwner,
            metricListResponseObserver
        )
        cardsViewModel.recommendedUsersData.observe(
            viewLifecycleOwner,
            recommendedUsersResponseObserver
        )
        // A true value reloads the profile through updateUserStatsObserver; onHiddenChanged posts
        // true each time the fragment is shown.
        SessionManagerHelper.getInstance()
            .updateUserStats.observe(viewLifecycleOwner, updateUserStatsObserver
            )

        commonProfileViewModel.userProfileResponse.observe(
            viewLifecycleOwner,
            userProfileObserver
        )

        // Fires after a sign-in that began from the Following toggle, so the Following feed can
        // resume.
        SessionManagerHelper.getInstance()
            .signInFromCardsFollowing.observe(viewLifecycleOwner, signInFromCardsFollowing)

        return fragmentRootView
    }

    private fun onLocalLikedDeleteChanged(
        it: Boolean
    ) {
        // Only a true value redraws the adapter; false is ignored.
        if (it) {
            cardsDataAdapter.notifyDataSetChanged()
        }
    }

    // Clears the stored metrics once the server accepted them, otherwise keeps them for a later retry
    private fun onMetricListResponse(
        it: IRNetworkResult?
    ) {
        // HTTP 200 is the only code that clears the lists. A 201 or 204, for example, also writes
        // the list to preferences.
        when (it) {
            is IRNetworkResult.Success -> {
                if (it.response.code() == 200) {
                    cardListMetrics.clear()
                    userPrefsHelper.clearMetricsActivityData()
                } else {
                    userPrefsHelper.updateMetricsActivityPref(
                        cardListMetrics
                    )
                }
            }

            is IRNetworkResult.Failure -> {
                userPrefsHelper.updateMetricsActivityPref(
                    cardListMetrics
                )
            }
            else -> {}
        }
    }

    /**
     * Runs when a fragment transaction hides or shows this fragment. Showing it logs screen views,
     * resumes a pending Following load, performs a forced refresh in the standalone tab and asks
     * for fresh user stats. Hiding it flushes pending likes and metrics when online.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            AnalyticsUtils.logScreenViewEvent(fragmentRootView.context, "Standalone Card Screen Opened")

            if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
                AnalyticsEvent().also {
                    it.eventName = AnalyticsDispatcher.SCREEN_VIEW
                    it.addEventProperty(AnalyticsDispatcher.SCREEN_NAME, "Card Standalone")
                    it.addEventProperty(AnalyticsDispatcher.SCREEN_CLASS, javaClass.simpleName)
                    AnalyticsUtils.logFragmentEvents(fragmentRootView.context, it)
                }

                // A pending Following load: with stored stats it loads at once. Without stats it
                // fetches the profile, and userProfileObserver carries on from there. A logged-out
                // user is put back on Trending and the pending flag is cleared.
                if (shouldForceFollowingEndPoint) {
                    if (userPrefsHelper.emailFromAccount.isNotEmpty()) {
                        if (userPrefsHelper.userStatsDataInPref != null) {
                            followingUniversalLoading = false
                            isUserFollowingAndFilterApplied()
                        } else {
                            if (isConnected) commonProfileViewModel.getUserProfileData()
                        }
                    } else {
                        fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(0)
                        currentSelectedToggleRecommendation = getString(R.string.trending)
                        updatedCardFilterScreen(false)
                        shouldForceFollowingEndPoint = false
                    }
                }
            }

            if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
                if (doWeNeedToForceRefreshUI) {
                    offsetLimit = 0
                    appliedFilterIds = ""
                    manager.setTopPosition(0)

                    // The pending likes, unlikes and metrics travel with this request instead of
                    // being saved separately.
                    val saveLikesModel = saveAllLikesAndMetricsData(true)
                    cardsViewModel.getRecommendedCards(
                        offsetLimit,
                        AppConstants.RECOMMENDED_CARDS_LIMIT,
                        saveLikesModel.cardMetricList,
                        saveLikesModel.cardActionLikeList,
                        saveLikesModel.cardActionUnLikeList
                    )
                    doWeNeedToForceRefreshUI = false
                }
            }

            // Triggers updateUserStatsObserver, which reloads the profile if the fragment is still
            // visible and logged in.
            SessionManagerHelper.getInstance().updateUserStats.value = true
        } else {
            if (isConnected){
                saveAllLikesAndMetricsData(false)
            }
        }
    }

    /**
     * Called after a sign-in that began in this fragment. For a logged-in user with Following
     * pending in the standalone tab, it selects spinner position 1, whose listener loads
     * Following. Without a stored email, or with no Following pending, it opens the login screen
     * again.
     */
    private fun checkForFollowingCards() {
        if (shouldForceFollowingEndPoint) {
            if (userPrefsHelper.emailFromAccount.isNotEmpty()) {
                if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB) && shouldForceFollowingEndPoint) {
                    if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isNotEmpty()) {
                        followingUniversalLoading = false
                        fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(1)
                    }
                }
            } else {
                openLoginScreen()
            }
        } else {
            openLoginScreen()
        }
    }

    override fun onResume() {
        super.onResume()
        // Hides the next-book countdown layout when the fragment resumes, since onPause cancelled
        // the countdown it belongs to.
        if (view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility == View.VISIBLE) {
            view?.findViewById<LinearLayout>(R.id.showNextBookLayout)?.visibility = View.GONE
        }
    }

    /**
     * For a logged-in user, collects and clears the pending likes and unlikes.
     * @param onlyForStandAlone when true, the collected likes, unlikes and card metrics are returned
     *                          to be sent with the next recommendation request instead of being saved here
     */
    fun saveAllLikesAndMetricsData(onlyForStandAlone: Boolean): SaveLikesModel {
        //User Action Likes and unlikes list
        val context = fragmentRootView.context
        // For a logged-out user, likes and unlikes stay in memory untouched, and the metrics go
        // out through saveCardMetrics whatever the flag. An empty SaveLikesModel is returned in
        // that case.
        if (UserAccountPrefsHelper.getInstance(context).emailFromAccount.isNotEmpty()) {
            val likeList = arrayListOf<Long>()
            val unlikeList = arrayListOf<Long>()
            cardActionLikeList.forEach { likeList.add(it.bookCardId) }
            cardActionUnLikeList.forEach { unlikeList.add(it.bookCardId) }
            // Cleared after copying, so a later call such as the next batch or pause does not send
            // the same ids again.
            cardActionLikeList.clear()
            cardActionUnLikeList.clear()

            if (onlyForStandAlone) {
                val cardMetricList = mutableListOf<CardMetrics>()
                // Copied before clearing; otherwise the returned model would hold the emptied
                // list.
                cardListMetrics.forEach { cardMetricList.add(it) }
                cardListMetrics.clear()
                return SaveLikesModel(likeList, unlikeList, cardMetricList)
            } else {
                // No worker is scheduled when both id lists are empty, but the metrics are still
                // sent.
                if (likeList.isNotEmpty() || unlikeList.isNotEmpty()) cardsViewModel.requestSaveCardsWorker(likeList, unlikeList)
                saveCardMetrics()
            }
        } else saveCardMetrics()
        return SaveLikesModel()
    }

    fun saveCardMetrics() {
        //Send Card Feedback Metrics
        if (cardListMetrics.isNotEmpty()) {
            // Passes the live list. The list is cleared only by onMetricListResponse on HTTP 200,
            // so a second call before then sends the same entries again.
            cardsViewModel.saveCardRecommendationMetric(cardListMetrics)
        }
    }

    override fun onPause() {
        super.onPause()
        // Flushes pending actions to the worker and metrics request when leaving. Offline, they
        // stay in memory until the next flush.
        if (isConnected){
            saveAllLikesAndMetricsData(false)
        }

        // Stops the next-book countdown, so its onFinish cannot click the next-book button while
        // the fragment is paused.
        if (isCounterRunning) {
            animator.cancel()
            countTimer?.cancel()
        }
    }

    private fun updateViewsBasedonIntentSource() {
        // Standalone tab: show the title text and the filter icon, and hide the card counter and
        // close icon. Any other source shows the counter and close icon instead.
        if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
            fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.GONE
            fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon).visibility = View.GONE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).apply {
                adapter = ArrayAdapter(fragmentRootView.context, R.layout.spinner_text, cardsSpinnerArrayBookPreview).also {
                    it.setDropDownViewResource(android.R.layout.simple_spinner_item)
                    adapter = it
                }
            }
        } else {
            fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText).visibility = View.GONE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).visibility = View.GONE
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).apply {
                adapter = ArrayAdapter(fragmentRootView.context, R.layout.spinner_text, cardsSpinnerArrayStandAlone).also {
                    it.setDropDownViewResource(android.R.layout.simple_spinner_item)
                    adapter = it
                }
            }
        }
    }

    /**
     * Short vibration as haptic feedback
     */
    @SuppressLint("MissingPermission")
    private fun doSlightVibrate() {
        // VibrationEffect exists from API 26; older versions take the duration directly. Both
        // paths vibrate for 100 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(100)
        }
    }

    /**
     * true opens the filter panel over the stack. false closes it, and right after a filter change
     * shows an empty stack with the loader until onRecommendedCardsResult answers. Nothing happens
     * while offline.
     */
    private fun updatedCardFilterScreen(status: Boolean) {
        if (isConnected) {
            if (status) {
                fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                fragmentRootView.findViewById<LinearLayout>(R.id.cards_filter_view).visibility = View.VISIBLE
                val filtersAppliedState =
                    cardsFliterList.any { it.status == 1 }
                filterCategoriesStates(
                    filtersAppliedState
                )

                // An empty query resets the adapter's search filter, so every category shows when
                // the panel opens.
                fragmentRootView.findViewById<SearchView>(R.id.searchInFilter).setQuery("", false)
            } else {
                // Old cards are dropped so they do not flash while the filtered set loads.
                if (isFreshFilterCall) {
                    cardsList = emptyList()
                    cardsDataAdapter.updateCardsData(emptyList())
                    fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.cards_filter_view).visibility = View.GONE
                    fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility =
                        View.VISIBLE
                    AppUtils.updateLoaderImage(
                        fragmentRootView.context,
                        view!!.findViewById<View>(R.id.cardsLoadingView)
                            .findViewById<IRAppImageView>(R.id.loaderImage)
                    )
                    fragmentRootView.findViewById<View>(R.id.cardsLoadingView)
                        .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility =
                        View.VISIBLE
                } else {
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                    fragmentRootView.findViewById<LinearLayout>(R.id.cards_filter_view).visibility = View.GONE
                }
            }
        }
    }

    private fun setNoRecommendationCardData(actionType: Int, title: String, btnTxt: String, isSwitchToFollowUsersScreen: Boolean) {
        // Following with no follows: hide the stack and the empty-state, show the follow-users
        // screen and request recommended users. The tag, title and button text are not used in
        // this branch.
        if (isSwitchToFollowUsersScreen) {
            fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility = View.GONE
            fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled = false
            cardsViewModel.getRecommendationUsers()
        } else {
            // Resolves to 0 when the fragment has no context or the name is missing.
            val imageRes = context?.resources?.getIdentifier(
                NO_RECOMMENDATION_IMAGE_RES_NAME,
                "raw",
                context?.packageName
            ) ?: 0
            fragmentRootView.findViewById<AppCompatTextView>(R.id.noRecommendationText).text = title
            fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton).text = btnTxt
            // The button's tag holds the action to run when it is tapped
            fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton).tag = actionType
            fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility = View.VISIBLE
            fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout).visibility = View.GONE
            fragmentRootView.findViewById<IRAppImageView>(R.id.noRecommendationImage).loadSvgImage(
                imageRes,
                imageRes
            )
        }
    }

    private fun setClickListeners() {

        // Returns true only for ACTION_CANCEL, which consumes that event; down and up pass through
        // to normal handling.
        fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Apply pressed state
                    return@setOnTouchListener false
                }
                MotionEvent.ACTION_UP -> {
                    return@setOnTouchListener false
                }
                MotionEvent.ACTION_CANCEL -> {
                    // Don’t apply pressed state
                    return@setOnTouchListener true
                }
            }
            false
        }

        fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_apply).setOnClickListener {
            onApplyFilterClick(it)
        }

        fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear).setOnClickListener {
            onClearFilterClick(it)
        }

        fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton).setOnClickListener {
            onNoRecommendationTagClick(it)
        }

        fragmentRootView.findViewById<AppCompatTextView>(R.id.cards_filter_close).setOnClickListener {
            onFilterDoneClick(it)
        }

        fragmentRootView.findViewById<SearchView>(R.id.searchInFilter)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(s: String?): Boolean {
                    // The filter adapter exists only after onCardsFilterResult has run, so a
                    // search typed before then is ignored.
                    if (::cardsFliterAdapter.isInitialized) {
                        cardsFliterAdapter.filter.filter(s)
                    }
                    return false
                }

                override fun onQueryTextChange(s: String?): Boolean {
                    if (::cardsFliterAdapter.isInitialized) {
                        cardsFliterAdapter.filter.filter(s)
                    }
                    return false
                }
            })

        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).setOnClickListener {
            onFilterButtonClick(it)
        }

        // close cards
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon).setOnClickListener {
            onBackClick(it)
        }

        // The top position equals the list size once every card is gone; this guard keeps
        // cardsList[manager.topPosition] in range.
        fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).setSingleOnClickListener {
            if (manager.topPosition == cardsList.size) return@setSingleOnClickListener

            isFromClick = true
            val setting = SwipeAnimationSetting.Builder()
                .setDirection(Direction.Left)
                .setDuration(Duration.Normal.duration)
                .setInterpolator(AccelerateInterpolator())
                .build()
            manager.setSwipeAnimationSetting(setting)

            // checkCardIsLiked sets this tag for each card: unlike for a card already liked, skip
            // otherwise. The tag is compared, ignoring case, with the cards_unlike_btn_text and
            // cards_skip_btn_text resources.
            if (fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).tag.toString()
                    .equals(resources.getString(R.string.cards_unlike_btn_text), true)
            ) {
                AnalyticsUtils.logCardUnLikeEvent(
                    context = fragmentRootView.context,
                    isSwipedLeft = true,
                    cardItem = cardsList[manager.topPosition],
                    categoryName = bookCateogryName,
                    summaryType = bookSummaryType,
                    position = manager.topPosition, cardsSize = cardsList.size
                )

                //update list
                val currentCard = cardsList[manager.topPosition]
                // Drops the card from pending likes, so a card liked and then unliked in one
                // session is sent only as an unlike.
                val iterator = cardActionLikeList.iterator()
                while (iterator.hasNext()) {
                    val card = iterator.next()
                    if (card.bookCardId == currentCard.bookCardId) {
                        iterator.remove()
                    }
                }
                cardActionUnLikeList.add(currentCard)

            } else if (fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).tag.toString()
                    .equals(resources.getString(R.string.cards_skip_btn_text), true)
            ) {

                //update list
                val currentCard = cardsList[manager.topPosition]
                AnalyticsUtils.logCardUnLikeEvent(
                    context = fragmentRootView.context,
                    isSwipedLeft = true,
                    cardItem = cardsList[manager.topPosition],
                    categoryName = bookCateogryName,
                    summaryType = bookSummaryType,
                    position = manager.topPosition, cardsSize = cardsList.size
                )

                // Skips go to the unlike list as well, so the batch sends them as dislikes.
                cardActionUnLikeList.add(currentCard)
            } else {
                // When the tag matches neither resource, a like event is logged instead, with
                // isSwipedLeft false.
                AnalyticsUtils.logCardLikeEvent(
                    context = fragmentRootView.context,
                    isSwipedLeft = false,
                    cardItem = cardsList[manager.topPosition],
                    categoryName = bookCateogryName,
                    summaryType = bookSummaryType,
                    position = manager.topPosition, cardsSize = cardsList.size
                )
            }

            // Animates the top card off to the left. The stack then calls onCardSwiped, which
            // skips its gesture-only part at the end because isFromClick is set.
            fragmentRootView.findViewById<CardStackView>(R.id.cardStackView)
                .swipe()
        }

        fragmentRootView.findViewById<AppCompatImageView>(R.id.reloadButton)
            .setSingleOnClickListener {
                val setting = RewindAnimationSetting.Builder()
                    .setDirection(Direction.Bottom)
                    .setDuration(Duration.Normal.duration)
                    .setInterpolator(DecelerateInterpolator())
                    .build()

                // No rewind once the top position has reached or passed the list size, which keeps
                // the indexes below valid.
                if (cardsList.size <= manager.topPosition) {
                    return@setSingleOnClickListener
                }

                manager.setRewindAnimationSetting(setting)
                fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).rewind()

                AnalyticsUtils.logCardReplayEvent(
                    context = fragmentRootView.context,
                    cardItem = cardsList[manager.topPosition],
                    categoryName = bookCateogryName,
                    summaryType = bookSummaryType,
                    position = manager.topPosition, cardsSize = cardsList.size
                )

                // Book mode stores the card now shown as last viewed. An index equal to cardsCount
                // steps back one, so with 10 cards a position of 10 stores index 9.
                if (selectedBookObjId.isNotEmpty()) {
                    //Update Last Viewed Card Id
                    var index = manager.topPosition
                    if (index == cardsCount) {
                        index -= 1
                    }
                    userPrefsHelper.updateLastViewedCardId(
                        selectedBookObjId, cardsList[index].bookCardId
                    )
                }
            }

        // The like button adds the card to pending likes itself and sets isFromClick, so
        // onCardSwiped neither adds it again nor logs a second like.
        fragmentRootView.findViewById<AppCompatImageView>(R.id.likeButton).setSingleOnClickListener {
            if (manager.topPosition == cardsList.size) return@setSingleOnClickListener

            isFromClick = true
            shouldRewindCard = false
            val setting = SwipeAnimationSetting.Builder()
                .setDirection(Direction.Right)
                .setDuration(Duration.Normal.duration)
                .setInterpolator(AccelerateInterpolator())
                .build()

            manager.setSwipeAnimationSetting(setting)
            doSlightVibrate()
            AnalyticsUtils.logCardLikeEvent(
                context = fragmentRootView.context,
                isSwipedLeft = true,
                cardItem = cardsList[manager.topPosition],
                categoryName = bookCateogryName,
                summaryType = bookSummaryType,
                position = manager.topPosition, cardsSize = cardsList.size
            )
            cardActionLikeList.add(cardsList[manager.topPosition])
            fragmentRootView.findViewById<CardStackView>(R.id.cardStackView)
                .swipe()
        }

        // Stops the countdown and asks for the next book with the current preview toggle;
        // bookCardsObserver shows the result. The countdown's onFinish calls callOnClick on this
        // button.
        fragmentRootView.findViewById<AppCompatButton>(R.id.nextBookProgressBtn)
            .setSingleOnClickListener {
                if (animator.isRunning) {
                    animator.cancel()
                }
                isCounterRunning = false
                countTimer?.cancel()

                cardsViewModel.getNextBookCardsData(selectedBookId, currentSelectedToggleBookPreview)
            }

        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardShare).setSingleOnClickListener {
            // Nothing can be shared once the stack is exhausted.
            if (manager.topPosition == cardsList.size) return@setSingleOnClickListener

            val cardItem = cardsList[manager.topPosition]

            AnalyticsUtils.logCardShareEvent(
                fragmentRootView.context, false, cardItem, "", cardsCount
            )
            val shareActivity: AppCompatActivity
            var bookCardObjectId = ""

            if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {

                // In the standalone tab, a share is recorded as metric action 3, with the time
                // since the card appeared as its duration. The swipe actions use 0 to 2.
                val paginationMetricsRequest = CardMetrics(
                    model = cardItem.recommendedModel,
                    action_timestamp = AppUtils.metricVisibleTimeStamp(cardItem.startTimeMiles),
                    duration = System.currentTimeMillis() - cardItem.startTimeMiles,
                    action = 3,
                    book_card_id = cardItem.bookCardId,
                    slot_id = cardItem.slotID
                )

                cardListMetrics.add(paginationMetricsRequest)

                // The host activity must match the mode, or this cast throws ClassCastException.
                shareActivity = activity as BottomNavigationActivity
                bookCardObjectId = cardItem.bookObjectId
            } else {
                shareActivity = activity as BookCardsViewActivity
                bookCardObjectId = selectedBookObjId
            }

            val shareObject = ShareUtils.shareCard(
                activity = shareActivity,
                bookId = cardItem.bookId,
                bookObjID = bookCardObjectId,
                bookTitle = cardItem.title,
                cardId = cardItem.bookCardId,
                cardContent = cardItem.content
            )

            // Android 11+ builds a short link and opens the system chooser; older versions use Branch's share sheet
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                // Builds the short link asynchronously. On success the callback opens a plain-text
                // chooser with the link and reports the share to Branch, to analytics and to the
                // server; on failure it logs the error.
                shareObject.buo.generateShortUrl(
                    fragmentRootView.context,
                    shareObject.linkProperties
                ) { url, error ->
                    if (error === null) {
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        shareIntent.type = "text/plain"
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                        val intent = Intent(
                            fragmentRootView.context, AppSelectedReceiver::class.java
                        )
                        val pendingIntent: PendingIntent
                        // From Android 12 a PendingIntent must declare its mutability, so
                        // FLAG_MUTABLE is used there, so the chooser can fill in the chosen component,
                        // and FLAG_UPDATE_CURRENT on older versions.
                        // Request code 0 with the same intent reuses one PendingIntent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pendingIntent = PendingIntent.getBroadcast(
                                fragmentRootView.context, 0, intent, PendingIntent.FLAG_MUTABLE
                            )
                        } else {
                            pendingIntent = PendingIntent.getBroadcast(
                                fragmentRootView.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        }
                        startActivity(
                            Intent.createChooser(
                                shareIntent, "Share via", pendingIntent.intentSender
                            )
                        )
                        // The share counts as completed as soon as the chooser is started,
                        // whatever target the user then picks.
                        Branch.getInstance(fragmentRootView.context).userCompletedAction("Share Completed")

                        AnalyticsUtils.logCardShareEvent(
                            fragmentRootView.context,
                            true,
                            cardItem,
                            SessionManagerHelper.getInstance().selectedPkgName,
                            cardsCount
                        )
                        cardsViewModel.updateCardShareToServer(cardItem.bookCardId)
                    } else {
                        Timber.e(
                            "Error while generating shorten url...." + error.message
                        )
                    }
                }

            } else {
                // Below Android 11, Branch's share sheet creates the link and offers the targets,
                // and ShareSheetCallback reports the outcome.
                shareObject.buo.showShareSheet(
                    shareActivity, shareObject.linkProperties,
                    ShareUtils.getShareSheetForBranch(
                        fragmentRootView.context, cardItem.content
                    ), ShareSheetCallback(cardItem)
                )
            }
        }

        fragmentRootView.findViewById<RelativeLayout>(R.id.relative_following).setOnClickListener {
            applyFollowingFilters()
        }
    }

    /**
     * Share-sheet listener for versions below Android 11: it remembers the chosen channel and
     * reports the share.
     */
    private inner class ShareSheetCallback(private val cardItem: CardsItem) : Branch.BranchLinkShareListener {
        override fun onShareLinkDialogLaunched() {}
        override fun onShareLinkDialogDismissed() {}
        override fun onLinkShareResponse(
            sharedLink: String?, sharedChannel: String?, error: BranchError?
        ) {
            if (error == null) {
                val packageName = sharedChannel
                // Stores the channel only when one was returned; an empty value keeps the previous
                // package name.
                if (!TextUtils.isEmpty(packageName)) {
                    SessionManagerHelper.getInstance().selectedPkgName = packageName.orEmpty()
                }
            } else {
                Timber.e(
                    "Error while generating shorten url...." + error.message
                )
            }
        }

        /**
         * The share is counted when a channel is picked, before the link is delivered.
         */
        override fun onChannelSelected(channelName: String?) {
            SessionManagerHelper.getInstance().selectedPkgName = channelName.orEmpty()

            Branch.getInstance(fragmentRootView.context).userCompletedAction("Share Completed")
            val context = fragmentRootView.context ?: return
            AnalyticsUtils.logCardShareEvent(
                context,
                true,
                cardItem,
                SessionManagerHelper.getInstance().selectedPkgName,
                cardsCount
            )

            cardsViewModel.updateCardShareToServer(cardItem.bookCardId)
        }
    }


    /**
     * Turns on the debug strip after five quick taps on the stack, except in book mode. A tap more
     * than MULTI_TAP_INTERVAL after the previous one resets the count to 0 and is not itself
     * counted. Taps at 0, 400, 800, 1200 and 1600 ms reach 5 on the last tap, while a gap of 1500
     * ms restarts the sequence. The event is consumed in every case.
     */
    private fun onCardStackTouch(v: View, event: MotionEvent): Boolean {

        if (event.actionMasked == MotionEvent.ACTION_UP) {
            if (intentSource == AppConstants.FROM_BOOK_OVERVIEW) return true
            val app = fragmentRootView.context.applicationContext as OblatiaApp
            if (!app.debugView) {
                val simpleClickEventTimeStamp = System.currentTimeMillis()
                if (lastDebugTimeStamp != -1L && simpleClickEventTimeStamp - lastDebugTimeStamp > MULTI_TAP_INTERVAL) {
                    lastDebugTimeStamp = -1L
                    debugCounter = 0
                } else if (++debugCounter == 5) {
                    app.debugView = true
                    // Rebinds the top card so the strip appears on it at once.
                    cardsDataAdapter.notifyItemChanged(manager.topPosition)

                    val cardStackView: CardStackView = fragmentRootView.findViewById(R.id.cardStackView)
                    cardStackView.smoothScrollToPosition(manager.topPosition)
                }
                lastDebugTimeStamp = simpleClickEventTimeStamp
            }
        }
        return true
    }


    /**
     * When the selection is unchanged, this only closes the panel. On a change it resets the
     * offset, marks a fresh call and picks the request by login state, toggle and whether any
     * filter id is present. It then posts Requesting so the loader shows at once.
     */
    private fun onApplyFilterClick(v: View) {
        val appliedFilterId = CardsHelper.processFilterResponseAndGetFilterIds(cardsFliterList)
        AnalyticsUtils.logFilterCategorySelectEvent(fragmentRootView.context, appliedFilterId)
        val filterChanged = cardsFliterAdapter.isFilterChanged()
        if (filterChanged) {
            appliedFilterIds = appliedFilterId
            offsetLimit = 0
            isFreshFilterCall = true
            if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isNotEmpty()) {
                // Collect pending likes, unlikes and metrics before the request so they are sent
                // with it; the Following call with filters takes none, so they are sent at once.
                val cardAction = saveAllLikesAndMetricsData(
                    !(appliedFilterId.isNotEmpty() && currentSelectedToggleRecommendation == getString(R.string.following))
                )
                // Logged in with no filter: serverFilterClearCall, whose last argument is true for
                // Trending and false for Following. With filters: Following uses the
                // following-with-filters call, and any other toggle uses the filter-apply call.
                if (appliedFilterId.isEmpty()) {
                    // Standard server call
                    if (currentSelectedToggleRecommendation == getString(R.string.trending)) {
                        cardsViewModel.serverFilterClearCall(offsetLimit, AppConstants.RECOMMENDED_CARDS_LIMIT, cardAction, true)
                    } else {
                        cardsViewModel.serverFilterClearCall(offsetLimit, AppConstants.RECOMMENDED_CARDS_LIMIT, cardAction, false)
                    }

                } else {
                    if (currentSelectedToggleRecommendation == getString(R.string.following)) {
                        cardsViewModel.serverWithFilterFollowingContent(
                            CardsHelper.processFilterResponseAndGetFilterIds(
                                cardsFliterList
                            ).also {
                                // The filter ids are computed and logged a second time for this
                                // request.
                                AnalyticsUtils.logFilterCategorySelectEvent(
                                    fragmentRootView.context,
                                    it
                                )
                            }
                        )
                    } else {
                        cardsViewModel.serverFilterApplyCall(offsetLimit, AppConstants.RECOMMENDED_CARDS_LIMIT, appliedFilterId, cardAction)
                    }
                }
            } else {
                // Logged out: the pending data rides along with a plain or a filtered
                // recommendation request.
                val cardAction = saveAllLikesAndMetricsData(true)
                if (appliedFilterId.isEmpty()) {
                    // Standard server call
                    cardsViewModel.getRecommendedCards(
                        offsetLimit,
                        AppConstants.RECOMMENDED_CARDS_LIMIT,
                        cardAction.cardMetricList,
                        cardAction.cardActionLikeList,
                        cardAction.cardActionUnLikeList
                    )
                } else {
                    cardsViewModel.getRecommendedCardsWithFilters(
                        offsetLimit,
                        AppConstants.RECOMMENDED_CARDS_LIMIT,
                        appliedFilterId,
                        cardAction.cardMetricList,
                        cardAction.cardActionLikeList,
                        cardAction.cardActionUnLikeList
                    )
                }
            }
            val app = fragmentRootView.context.applicationContext as OblatiaApp
            // The app-wide filterStatus flag tells onCardsFilterResult to keep category statuses
            // when the list is reloaded, instead of resetting them.
            app.filterStatus = true
            if (app.filterStatus) {
                anyFilterAppiled = cardsFliterList.any { it.status == 1 }
            } else {
                anyFilterAppiled = false
            }
        }
        updatedCardFilterScreen(false)
        if (filterChanged) {
            // Setting the value directly shows the loader before the response arrives.
            // LiveData.setValue must run on the main thread, which click handlers do.
            cardsViewModel.recommendedCardsResponse.value = IRNetworkResult.Requesting
        }
    }

    /**
     * Unselects every category and reloads the current toggle without filters, sending the pending
     * likes, unlikes and metrics with the request.
     */
    private fun onClearFilterClick(v: View) {
        cardsFliterAdapter.clearFilter()
        appliedFilterIds = ""
        anyFilterAppiled = false
        offsetLimit = 0
        isFreshFilterCall = true
        val saveAll = saveAllLikesAndMetricsData(true)
        if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isNotEmpty()) {
            if (currentSelectedToggleRecommendation == getString(R.string.trending)) {
                cardsViewModel.serverFilterClearCall(
                    offsetLimit,
                    AppConstants.RECOMMENDED_CARDS_LIMIT, saveAll, true
                )
            } else {
                cardsViewModel.serverFilterClearCall(
                    offsetLimit,
                    AppConstants.RECOMMENDED_CARDS_LIMIT, saveAll, false
                )
            }
        } else {
            cardsViewModel.getRecommendedCards(
                offsetLimit, AppConstants.RECOMMENDED_CARDS_LIMIT,
                saveAll.cardMetricList, saveAll.cardActionLikeList, saveAll.cardActionUnLikeList
            )
        }
        val app = fragmentRootView.context.applicationContext as OblatiaApp
        app.filterStatus = true
        updatedCardFilterScreen(false)
        cardsViewModel.recommendedCardsResponse.value = IRNetworkResult.Requesting
    }

    private fun onNoRecommendationTagClick(v: View) {
        // The tag was set by setNoRecommendationCardData. With a filter on, it reopens the panel.
        // With no filter in the standalone tab, it either leaves for the discover screen and
        // forces a refresh on return, or moves Following back to Trending. In book mode it swaps
        // between the oblatia and community previews, and does nothing while all is selected.
        when (v.tag as Int) {
            TAG_NO_RECOMMENDATION_FILTER_APPLIED -> updatedCardFilterScreen(true)
            TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED -> {
                if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                    if (fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton).text == getString(R.string.cards_discover_titles)) {
                        fragmentRootView.context.startActivity(Intent(fragmentRootView.context, BottomNavigationActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }, null)
                        doWeNeedToForceRefreshUI = true
                    } else if (currentSelectedToggleRecommendation == getString(R.string.following)) {
                        currentSelectedToggleRecommendation = getString(R.string.trending)
                        // setSelection fires the spinner listener when it changes the position,
                        // and the listener's Trending branch loads the cards.
                        fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(0)
                        saveAllLikesAndMetricsData(false)
                    }
                } else {
                    if (currentSelectedToggleBookPreview == getString(R.string.oblatia)) {
                        currentSelectedToggleBookPreview = getString(R.string.community)
                        fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(1)
                        // Position 1 of the preview array is community and position 0 is oblatia;
                        // the request sends the array text.
                        cardsViewModel.getBookCardsData(selectedBookId, cardsSpinnerArrayBookPreview[1])
                    } else if (currentSelectedToggleBookPreview == getString(R.string.community)) {
                        currentSelectedToggleBookPreview = getString(R.string.oblatia)
                        fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(0)
                        cardsViewModel.getBookCardsData(selectedBookId, cardsSpinnerArrayBookPreview[0])
                    }
                }
            }
        }
    }

    /**
     * Closes the panel without a request; the filter-state flag is recomputed only when the
     * selection changed.
     */
    private fun onFilterDoneClick(v: View) {
        if (cardsFliterAdapter.isFilterChanged()) {
            anyFilterAppiled = cardsFliterList.any { it.status == 1 }
        }
        updatedCardFilterScreen(false)
    }


    private fun onFilterButtonClick(v: View) {
        AnalyticsUtils.logFilterClickEvent(fragmentRootView.context)
        updatedCardFilterScreen(true)
    }


    private fun onBackClick(v: View) {
        activity?.onBackPressed()
    }

    // Reloads the following feed (with the selected filters, if any) and hides the follow-users views.
    private fun applyFollowingFilters() {
        // Runs updatedCardFilterScreen(false) before the request and, on the filtered path, again
        // after it. Only the unfiltered path posts Requesting itself.
        updatedCardFilterScreen(false)
        if (anyFilterAppiled) {
            val cardIdsFiltersList =
                CardsHelper.processFilterResponseAndGetFilterIds(
                    cardsFliterList
                )
            AnalyticsUtils.logFilterCategorySelectEvent(
                fragmentRootView.context, cardIdsFiltersList
            )
            cardsViewModel.serverWithFilterFollowingContent(cardIdsFiltersList)
            updatedCardFilterScreen(false)
        } else {
            cardsViewModel.serverFollowingContent()
            cardsViewModel.recommendedCardsResponse.value = IRNetworkResult.Requesting
        }
        fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
            .findViewById<RecyclerView>(R.id.follow_users_recyclerview).visibility = View.GONE
        fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
            .findViewById<RelativeLayout>(R.id.relative_following).visibility = View.GONE
    }

    /**
     * Rebuilds both arrays from string resources. Their order fixes the spinner positions that the
     * setSelection calls in this class rely on.
     */
    private fun settingSpinnerValues() {
        cardsSpinnerArrayStandAlone.clear()
        cardsSpinnerArrayStandAlone.add(getString(R.string.trending))
        cardsSpinnerArrayStandAlone.add(getString(R.string.following))
        cardsSpinnerArrayBookPreview.clear()
        cardsSpinnerArrayBookPreview.add(getString(R.string.oblatia))
        cardsSpinnerArrayBookPreview.add(getString(R.string.community))
        cardsSpinnerArrayBookPreview.add(getString(R.string.all))
    }

    /**
     * Called on each connected network event. It refills the arrays and installs a new adapter and
     * a new selection listener for the current mode.
     */
    private fun setSpinnersValue() {
        settingSpinnerValues()
        if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter = ArrayAdapter(
                fragmentRootView.context,
                R.layout.spinner_text,
                cardsSpinnerArrayStandAlone
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_item)
                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter = this
            }
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // Following chosen. A logged-out user is sent back to Trending and to the
                    // login screen, with flags set so signInFromCardsFollowing can resume
                    // Following after sign-in. A logged-in user loads Following from stored stats,
                    // or fetches the profile first.
                    if (fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                            .getItemAtPosition(position).toString().equals(getString(R.string.following))
                    ) {
                        if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isEmpty()) {
                            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                .setSelection(0)
                            shouldForceFollowingEndPoint = true
                            openLoginScreen()
                            val helper = SessionManagerHelper.getInstance()
                            helper.isLoginFromCardsFragment = true
                            isTrendingFromFollowing = true
                        } else {
                            if (userPrefsHelper.userStatsDataInPref != null) {
                                isUserFollowingAndFilterApplied()
                            } else {
                                if (isConnected) {
                                    commonProfileViewModel.getUserProfileData()
                                }
                            }
                        }
                        currentSelectedToggleRecommendation =
                            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                .getItemAtPosition(position).toString()
                        shouldForceFollowingEndPoint = true
                    } else {
                        if (fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                .getItemAtPosition(position).toString()
                                .equals(getString(R.string.trending))
                        ) {
                            // Trending chosen: the pending data rides with the request, the filter
                            // categories are fetched once, and the load uses the selected filter
                            // ids when any filter is on.
                            val saveLikesModel =
                                saveAllLikesAndMetricsData(true)
                            if (!isCardFilterListApplied) {
                                isCardFilterListApplied = true
                                cardsViewModel.getCardsFilterList()
                            }
                            if (anyFilterAppiled) {
                                val cardIdsFiltersList =
                                    CardsHelper.processFilterResponseAndGetFilterIds(
                                        cardsFliterList
                                    )
                                cardsViewModel.getRecommendedCardsWithFilters(
                                    offsetLimit,
                                    AppConstants.RECOMMENDED_CARDS_LIMIT,
                                    cardIdsFiltersList,
                                    saveLikesModel.cardMetricList,
                                    saveLikesModel.cardActionLikeList,
                                    saveLikesModel.cardActionUnLikeList
                                )
                            } else {
                                cardsViewModel.getRecommendedCards(
                                    offsetLimit,
                                    AppConstants.RECOMMENDED_CARDS_LIMIT,
                                    saveLikesModel.cardMetricList,
                                    saveLikesModel.cardActionLikeList,
                                    saveLikesModel.cardActionUnLikeList
                                )
                            }
                            currentSelectedToggleRecommendation =
                                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                    .getItemAtPosition(position).toString()
                            shouldForceFollowingEndPoint = false
                            // A Trending selection caused by the logged-out redirect keeps
                            // isLoginFromCardsFragment; a Trending selection the user makes clears
                            // it.
                            if (isTrendingFromFollowing) {
                                isTrendingFromFollowing = false
                            } else {
                                val helper = SessionManagerHelper.getInstance()
                                helper.isLoginFromCardsFragment = false
                            }
                            followingUniversalLoading = false
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        } else {
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter = ArrayAdapter(
                fragmentRootView.context,
                R.layout.spinner_text,
                cardsSpinnerArrayBookPreview
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_item)
                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter = this
            }
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // Reloads only when the picked text differs from the current toggle, so a
                    // programmatic setSelection to the current value does not repeat the request.
                    // The choice is stored per book object id for networkObserver to restore.
                    if (!fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                            .getItemAtPosition(position).toString().equals(currentSelectedToggleBookPreview)
                    ) {
                        currentSelectedToggleBookPreview =
                            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                .getItemAtPosition(position).toString()
                        cardsViewModel.getBookCardsData(
                            selectedBookId,
                            cardsSpinnerArrayBookPreview.get(position)
                        )
                        val helperOBJ = UserAccountPrefsHelper.getInstance(
                            fragmentRootView.context
                        )
                        helperOBJ.updateLastToggleStandAlone(
                            selectedBookObjId,
                            cardsSpinnerArrayBookPreview.get(position)
                        )
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }
    }

    private fun isUserFollowingAndFilterApplied() {
        // Requires stored stats with a follows count; callers check userStatsDataInPref first.
        // Zero follows shows the follow-users screen; otherwise Following loads, filtered when any
        // category is selected.
        if ((userPrefsHelper.userStatsDataInPref?.follows ?: null)!! <= 0) {
            //show no card found and show data
            val tagId =
                if (anyFilterAppiled) TAG_NO_RECOMMENDATION_FILTER_APPLIED else TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED
            setNoRecommendationCardData(
                tagId,
                context?.getString(R.string.no_cards_found).toString(),
                context?.getString(R.string.cards_toggle_stand_alone_trending).toString(),
                true
            )
        } else {
            if (anyFilterAppiled) {
                val cardIdsFiltersList =
                    CardsHelper.processFilterResponseAndGetFilterIds(
                        cardsFliterList
                    )
                AnalyticsUtils.logFilterCategorySelectEvent(
                    fragmentRootView.context, cardIdsFiltersList
                )
                cardsViewModel.serverWithFilterFollowingContent(cardIdsFiltersList)
                updatedCardFilterScreen(false)
            } else {
                // When followingUniversalLoading is set, Requesting is posted after the request so
                // the loader shows.
                val ignoreNetworkStatus = followingUniversalLoading
                updatedCardFilterScreen(false)
                cardsViewModel.serverFollowingContent()
                if (ignoreNetworkStatus) cardsViewModel.recommendedCardsResponse.value =
                    IRNetworkResult.Requesting
            }
        }
    }

    private fun checkForSpinnerVisibility() {
        // Both known modes show the spinner row; any other source leaves it as it is.
        if (intentSource.equals(AppConstants.FROM_BOOK_OVERVIEW)) {
            fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner)
                .visibility = View.VISIBLE
        } else if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
            fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner)
                .visibility = View.VISIBLE
        }
    }

    /**
     * Records connectivity. When online, it starts or restores loading for the current mode, then
     * shows the stack and hides the no-network and oops layouts. When offline, it shows only the
     * no-network layout.
     */
    private fun networkObserver(isConnected: Boolean)
    {
        this.isConnected = isConnected

        if(isConnected)
        {
                if(intentSource==AppConstants.FROM_BOOK_OVERVIEW)
                {
                    // Every card already swiped, for example top position 12 in a 12-card book:
                    // show the next-book countdown. While cardsCount is still -1, this cannot
                    // match any position.
                    if(manager.topPosition==cardsCount) {

                        fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility =
                            View.GONE
                        fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                            View.GONE
                        fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                            View.VISIBLE
                        showButtonAnimation()
                    }
                    else {
                        fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                            View.VISIBLE
                        fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                            View.GONE


                        // Loads only when no cards are there yet, so a reconnect does not reload a
                        // book the user is reading.
                        if(cardsList.isNullOrEmpty()) {

                            // Restores the preview toggle that the spinner listener stored for
                            // this book; when none is stored, all at position 2 is used.
                            if(UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(selectedBookObjId)
                                    .isEmpty()
                            ) {

                                setSpinnersValue()
                                currentSelectedToggleBookPreview =
                                    getString(R.string.all)
                                // Spinner positions 0, 1 and 2 must stay in step with the indices
                                // of cardsSpinnerArrayBookPreview: oblatia, community, all.
                                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(
                                    2
                                )
                                cardsViewModel.getBookCardsData(
                                    selectedBookId,
                                    cardsSpinnerArrayBookPreview[2]!!
                                )


                            }
                            else
                            {
                                setSpinnersValue()

                                if(UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(selectedBookObjId)
                                        .equals(getString(R.string.oblatia))
                                ) {
                                    currentSelectedToggleBookPreview =
                                        getString(R.string.oblatia)
                                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(
                                        0
                                    )

                                    cardsViewModel.getBookCardsData(
                                        selectedBookId,
                                        cardsSpinnerArrayBookPreview[0]!!
                                    )

                                }
                                else if(UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(selectedBookObjId)
                                        .equals(getString(R.string.community))
                                ) {
                                    currentSelectedToggleBookPreview =
                                        getString(R.string.community)
                                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(
                                        1
                                    )

                                    cardsViewModel.getBookCardsData(
                                        selectedBookId,
                                        cardsSpinnerArrayBookPreview[1]!!
                                    )

                                }
                                else if(UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(selectedBookObjId)
                                        .equals(getString(R.string.all))
                                ) {
                                    currentSelectedToggleBookPreview =
                                        getString(R.string.all)
                                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(
                                        2
                                    )

                                    cardsViewModel.getBookCardsData(
                                        selectedBookId,
                                        cardsSpinnerArrayBookPreview[2]!!
                                    )

                                }
                            }

                     }
                    }


                }
                else if(intentSource== AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                    offsetLimit = 0
                    setSpinnersValue()

                    // For a logged-out user, the first recommended page loads only while the
                    // fragment is visible, and the filter categories are requested in either case.
                    if (UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                            .getEmailFromAccount().isNotEmpty()
                    ) {
                    } else {
                        //Cards Api
                        val saveLikes = saveAllLikesAndMetricsData(true)
                        if (!isHidden) {
                            cardsViewModel.getRecommendedCards(
                                offsetLimit,
                                AppConstants.RECOMMENDED_CARDS_LIMIT,
                                saveLikes.cardMetricList,
                                saveLikes.cardActionLikeList,
                                saveLikes.cardActionUnLikeList
                            )
                        }

                        //Card filter categories
                        cardsViewModel.getCardsFilterList()
                    }
                }

            // Opened from a share link with no cards yet: select the all preview at position 2.
            if(fromShareSource.isNotEmpty() && fromShareSource==GAConstants.Property.FROM_SHARE_SOURCE) {

                fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                    View.VISIBLE
                fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                    View.GONE


                if(cardsList.isNullOrEmpty()) {
                    view?.findViewById<AppCompatSpinner>(R.id.spinnerFilter)!!.setSelection(
                        2

                    )
                }
            }
            fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                View.VISIBLE
            fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility =
                View.GONE
            // Hides the oops layout only if it was showing.
            if (fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility == View.VISIBLE) {
                fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                    View.GONE
            }


        }
        else
        {

            fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility =
                View.VISIBLE

        }
    }

    /**
     * A successful liked-cards response replaces the local store: delete first, then insert the
     * server list. Failures and loading leave the store alone.
     */
    private fun likedCardsObserver(resource: IRNetworkResult) {

        when (resource) {


            is IRNetworkResult.Success -> {

                val result = resource.response.body() as? BookCardsResponse
                result?.let { it ->

                    cardsViewModel.deleteLocalData()
                    cardsViewModel.insertCardsInLocal(it.bookCards)

                }

            }

            is IRNetworkResult.Failure -> {
            }

            is IRNetworkResult.Requesting -> {
            }

        }
    }

    // Shows the loader, the recommended users list or an error state depending on the network result.
    private var recommendedUsersResponseObserver: Observer<IRNetworkResult> =
        Observer<IRNetworkResult> { result ->
            if (result is IRNetworkResult.Requesting) {

                // Requesting: hide the list and its button, and show the loader without its
                // message.
                fragmentRootView
                    .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<RecyclerView>(R.id.follow_users_recyclerview).visibility = View.GONE

                fragmentRootView
                    .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<RelativeLayout>(R.id.relative_following).visibility = GONE

                fragmentRootView
                    .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<View>(R.id.cardsFollowLoadingView).visibility = VISIBLE

                AppUtils.updateLoaderImage(
                        fragmentRootView.context,
                        fragmentRootView
                                .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                                .findViewById<View>(R.id.cardsFollowLoadingView)
                                .findViewById<IRAppImageView>(R.id.loaderImage)
                )

                fragmentRootView
                    .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<View>(R.id.cardsFollowLoadingView)
                    .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = GONE
            } else if (result is IRNetworkResult.Success) {

                fragmentRootView
                    .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<View>(R.id.cardsFollowLoadingView).visibility = GONE

                val response = result.response.body() as? ProfileSearch

                // Only HTTP 200 with a parsed ProfileSearch shows the list; anything else shows
                // the no-profiles text.
                if (result.response.code() == 200 && response != null) {

                    fragmentRootView
                        .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<AppCompatTextView>(R.id.noFollowResultsView).visibility =
                        GONE

                    fragmentRootView
                        .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RecyclerView>(R.id.follow_users_recyclerview).visibility = View.VISIBLE

                    // Adds a bottom margin of one action-bar height under the list.
                    fragmentRootView.run {
                        findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                            .findViewById<RecyclerView>(R.id.follow_users_recyclerview)
                            .setMargins(0, 0, 0, AppUtils.getActionbarHeight(this.context))
                    }
                    fragmentRootView
                        .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RelativeLayout>(R.id.relative_following).visibility =
                            VISIBLE

                    fragmentRootView
                        .findViewById<LinearLayout>(R.id.linearSpinner)
                        .visibility = View.VISIBLE

                    processProfileResponse(response)
                } else {
                    fragmentRootView
                        .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<AppCompatTextView>(R.id.noFollowResultsView)
                        .visibility = VISIBLE

                    fragmentRootView
                        .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<AppCompatTextView>(R.id.noFollowResultsView).text = resources.getString(R.string.no_profiles_found_text)

                    fragmentRootView
                        .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RecyclerView>(R.id.follow_users_recyclerview).visibility = GONE

                    fragmentRootView
                        .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RelativeLayout>(R.id.relative_following).visibility = GONE
                }
            } else if (result is IRNetworkResult.Failure) {
                // A failure ends any fresh filter call. The oops screen appears only while online,
                // since offline the no-network layout is already shown.
                isFreshFilterCall = false
                if (isConnected) {

                    fragmentRootView
                        .findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE

                    fragmentRootView
                        .findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = GONE
                    val identifier = resources.getIdentifier(
                        CARDS_OOPS_IMAGE_RES_NAME,
                        "raw",
                        context?.packageName
                    )
                    fragmentRootView
                        .findViewById<LinearLayout>(R.id.cardsOopsLayout)
                        .findViewById<IRAppImageView>(R.id.cardsOopsImage)
                        .loadSvgImage(
                            identifier,
                            identifier
                        )
                    fragmentRootView
                        .findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.VISIBLE
                }
            }
        }

    // Binds the found profiles to the list and disables the following toggle and the filter icon.
    private fun processProfileResponse(search: ProfileSearch) {
        // Replaces the list contents; the adapter's standalone flag is set again on every
        // response.
        profileSearchAdapter.updateData(search.userProfileResults.toArrayList())
        profileSearchAdapter.isFromStandaloneTab = true
        val recyclerView = fragmentRootView
            .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
            .findViewById<RecyclerView>(R.id.follow_users_recyclerview)
        recyclerView.layoutManager =
            LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = profileSearchAdapter

        // The following button stays disabled with the following_user background, and the filter
        // icon stays at half alpha, until followClickListener re-enables them after a follow.
        fragmentRootView
            .findViewById<RelativeLayout>(R.id.relative_following).isEnabled = false
        fragmentRootView
            .findViewById<RelativeLayout>(R.id.relative_following)
            .setBackgroundResource(R.drawable.following_user)

        fragmentRootView
            .findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled = false
        fragmentRootView
            .findViewById<AppCompatImageView>(R.id.cardsFliterIcon).alpha = 0.5f
    }

    /**
     * Handles the recommended-cards LiveData. It takes the fragment as a parameter, and its only
     * caller passes this fragment.
     */
    private fun onRecommendedCardsResult(
        fragment: CardsFragment,
        result: IRNetworkResult
    ) {
        when (result) {
            is IRNetworkResult.Requesting -> {
                // Requesting: hide the counter, stack, spinner row and error layouts, and show the
                // loader without its message.
                fragment.fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount)
                    .visibility = View.GONE
                fragment.fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView)
                    .visibility = View.VISIBLE
                fragment.fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility =
                    View.VISIBLE
                (fragment.fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout)).visibility =
                    View.GONE
                fragment.fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                    View.GONE
                fragment.fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility =
                    View.GONE
                fragment.fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                    View.GONE
                AppUtils.updateLoaderImage(
                    fragment.fragmentRootView.context,
                    fragment.view!!.findViewById<View>(R.id.cardsLoadingView)
                        .findViewById<IRAppImageView>(R.id.loaderImage)
                )
                fragment.fragmentRootView.findViewById<View>(R.id.cardsLoadingView)
                    .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.GONE
                fragment.fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility =
                    View.GONE
                fragment.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility =
                    View.GONE
            }

            is IRNetworkResult.Success -> {
                val response = result.response.body() as? BookCardsItem
                // A null body, a body of another type or an empty card list all lead to the
                // empty-state message.
                if (response?.cards?.isEmpty() == true || response == null) {
                    fragment.fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility =
                        View.GONE
                    // The texts follow the filter state and the mode: with a filter, the
                    // change-filter hint; otherwise the mode's toggle hint, or an empty button
                    // text for an unknown source.
                    val noRecommendationCardsTag =
                        if (fragment.anyFilterAppiled) fragment.TAG_NO_RECOMMENDATION_FILTER_APPLIED else fragment.TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED
                    val noRecommendationTopText: String
                    val noRecommendationBottomText: String
                    if (fragment.anyFilterAppiled) {
                        noRecommendationTopText =
                            fragment.context?.getString(R.string.no_cards_found_filter).toString()
                        noRecommendationBottomText =
                            fragment.context?.getString(R.string.cards_change_filter).toString()
                    } else {
                        noRecommendationTopText =
                            fragment.context?.getString(R.string.no_cards_found).toString()
                        if (fragment.intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                            noRecommendationBottomText =
                                fragment.context?.getString(R.string.cards_toggle_stand_alone_trending)
                                    .toString()
                        } else if (fragment.intentSource == AppConstants.FROM_BOOK_OVERVIEW) {
                            noRecommendationBottomText =
                                fragment.context?.getString(R.string.cards_toggle_stand_alone)
                                    .toString()
                        } else {
                            noRecommendationBottomText = ""
                        }
                    }
                    fragment.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility =
                        View.VISIBLE
                    fragment.setNoRecommendationCardData(
                        noRecommendationCardsTag,
                        noRecommendationTopText,
                        noRecommendationBottomText, false
                    )
                } else {
                    // A full page means more cards may exist. If the limit were 20, 20 cards would
                    // set true and 13 would set false.
                    fragment.hasNextSetOfRecommendationCards =
                        if (response.cards.size == AppConstants.RECOMMENDED_CARDS_LIMIT) true else false
                    fragment.processCardsResponse(response.cards)
                    fragment.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility =
                        View.VISIBLE
                }
                // Both outcomes of a success clear the fresh-call flag.
                fragment.isFreshFilterCall = false
            }


            is IRNetworkResult.Failure -> {
                fragment.isFreshFilterCall = false
                if (fragment.isConnected) {
                    fragment.fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                        View.GONE
                    fragment.fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                        View.GONE
                    val cardsOopsImage: Int =
                        fragment.resources.getIdentifier(
                            fragment.CARDS_OOPS_IMAGE_RES_NAME, "raw", fragment.context?.packageName
                        )
                    fragment.fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout)
                        .findViewById<IRAppImageView>(R.id.cardsOopsImage)
                        .loadSvgImage(cardsOopsImage,cardsOopsImage)


                    fragment.fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                        View.VISIBLE
                }
            }
        }
    }


    /**
     * Book details only feed the analytics fields. A failure replaces the stack with the oops
     * screen, without checking connectivity.
     */
    private fun onBookResult(
        fragment: CardsFragment,
        bookResponse: IRNetworkResult
    ) {
        when (bookResponse) {
            is IRNetworkResult.Requesting -> {}
            is IRNetworkResult.Success -> {
                val response = bookResponse.response.body()
                if (response is BooksItem) {
                    fragment.bookSummaryType = response.summaryType
                    fragment.bookCateogryName = response.categoryName
                }
            }
            is IRNetworkResult.Failure -> {
                fragment.view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility =
                    View.GONE
                fragment.view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility =
                    View.GONE
                val cardsOopsImage: Int =
                    fragment.resources.getIdentifier(
                        fragment.CARDS_OOPS_IMAGE_RES_NAME, "raw", fragment.context?.packageName
                    )
                fragment.view?.findViewById<LinearLayout>(R.id.cardsOopsLayout)!!
                    .findViewById<IRAppImageView>(R.id.cardsOopsImage)
                    .loadSvgImage(cardsOopsImage,cardsOopsImage)
                fragment.view?.findViewById<LinearLayout>(R.id.cardsOopsLayout)!!.visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * Builds a new filter adapter from each successful categories response; a failure keeps the
     * old one.
     */
    private fun onCardsFilterResult(
        fragment: CardsFragment,
        resultOfFilter: IRNetworkResult
    ) {
        when (resultOfFilter) {
            is IRNetworkResult.Requesting -> {
            }

            is IRNetworkResult.Success -> {
                val response = resultOfFilter.response.body() as? CardsFilters


                if (response != null) {
                    //retrived filter status out here
                    val filterStatus =
                        (fragment.fragmentRootView.context.applicationContext as OblatiaApp).filterStatus
                    // With filterStatus set, anyFilterAppiled is computed from the list held
                    // before this response replaces it. Otherwise every received category is reset
                    // to 0 and the flag is cleared.
                    if (filterStatus) {
                        //if status is true, then check are any of filter category item status == 1
                        fragment.anyFilterAppiled =
                            fragment.cardsFliterList.any { it.status == 1 }
                    } else {
                        //else status is false then reset every item status and set anyFilterAppiled to false
                        for (item in response.filterCategoriesList) {
                            item.status = 0
                        }
                        fragment.anyFilterAppiled = false
                    }
                    fragment.cardsFliterList = response.filterCategoriesList

                    var filterCategoriesLinearLayoutManager =
                        LinearLayoutManager(fragment.context)
                    fragment.apply {
                        filterCategoriesLinearLayoutManager.orientation =
                            LinearLayoutManager.VERTICAL
                        fragmentRootView.findViewById<RecyclerView>(R.id.cards_filter_recyclerview).layoutManager =
                            filterCategoriesLinearLayoutManager
                        //setting filter adapter to fill the filter recycler ui
                        cardsFliterAdapter =
                            CardsFilterRecyclerAdapter(
                                cardsFliterList,
                                fragment
                            )
                        fragmentRootView.findViewById<RecyclerView>(R.id.cards_filter_recyclerview).adapter =
                            cardsFliterAdapter
                    }

                }
            }

            is IRNetworkResult.Failure -> {

            }
        }
    }

    /**
     * Handles book cards in book mode and next-book requests: the loader, positioning at the last
     * viewed card, the empty-state or the oops screen.
     */
    internal var bookCardsObserver =
        Observer<IRNetworkResult> { result ->
            when (result) {
                is IRNetworkResult.Requesting -> {
                    fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                    fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility = View.VISIBLE
                    fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE
                    AppUtils.updateLoaderImage(fragmentRootView.context, view!!.findViewById<View>(R.id.cardsLoadingView).findViewById<IRAppImageView>(R.id.loaderImage))
                    fragmentRootView.findViewById<View>(R.id.cardsLoadingView).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility =
                        View.GONE

                }
                is IRNetworkResult.Success -> {
                    val cardsResponse = result.response.body()
                    // Only the first bookCards entry is used. An unexpected body or an empty list
                    // shows a toast and posts Failure, which comes back into this observer's
                    // failure branch.
                    if (cardsResponse is BookCardsResponse && !cardsResponse.bookCards.isNullOrEmpty()) {
                        val bookCardsResponse = cardsResponse.bookCards[0]
                        cardsCount = bookCardsResponse.cardCount ?: 0
                        selectedBookId = bookCardsResponse.bookId ?: 0L
                        selectedBookObjId = bookCardsResponse.bookObjectId ?: ""
                        if (cardsCount != 0) {
                            processCardsResponse(bookCardsResponse.cards)
                            fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.VISIBLE
                            fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText).visibility = View.GONE
                            lastViewedCardId =
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                                    .getLastViewedCardId(selectedBookObjId)
                            // A share link overrides the stored position with the card id from the
                            // arguments.
                            if (fromShareSource.isNotEmpty() && fromShareSource == GAConstants.Property.FROM_SHARE_SOURCE) {
                                lastViewedCardId = arguments?.getLong("last_viewed_card_id", 0L) ?: 0
                            }
                            var isCardFound = false
                            var cardNumber = 0
                            // A linear search with a 1-based counter. For card ids 5, 9 and 14 and
                            // a last viewed id of 9, cardNumber is 2, so the stack opens at index
                            // 1 and the counter reads 2. If no card matches, the stack opens at 0
                            // with the counter at 1.
                            for (item in cardsList) {
                                cardNumber++
                                if (item.bookCardId == lastViewedCardId) {
                                    manager.topPosition = cardNumber - 1
                                    manager.scrollToPosition(cardNumber - 1)
                                    updateCardsCountText(cardNumber)
                                    isCardFound = true
                                }
                            }
                            if (!isCardFound) {
                                manager.topPosition = 0
                                manager.scrollToPosition(0)
                                updateCardsCountText(1)

                            }


                        } else {
                            // Zero cards: show the empty-state with the filter or preview-toggle
                            // hint.
                            fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = View.VISIBLE
                            fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE
                            val tag = when {
                                anyFilterAppiled -> {
                                    TAG_NO_RECOMMENDATION_FILTER_APPLIED
                                }
                                else -> {
                                    TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED
                                }
                            }
                            var title = ""
                            title = when {
                                anyFilterAppiled -> {
                                    context?.getString(R.string.no_cards_found_filter).toString()
                                }
                                else -> {
                                    context?.getString(R.string.no_cards_found).toString()
                                }
                            }
                            var description = ""
                            description = when {
                                anyFilterAppiled -> {
                                    context?.getString(R.string.cards_change_filter).toString()
                                }
                                else -> {
                                    // The description stays empty when the preview toggle is
                                    // neither community nor oblatia.
                                    when {
                                        currentSelectedToggleBookPreview == getString(R.string.community) -> {
                                            context?.getString(R.string.cards_toggle_book_over_oblatia).toString()
                                        }
                                        currentSelectedToggleBookPreview == getString(R.string.oblatia) -> {
                                            context?.getString(R.string.cards_toggle_book_over_community).toString()
                                        }
                                        else -> {
                                            ""
                                        }
                                    }
                                }
                            }
                            setNoRecommendationCardData(
                                tag,
                                title,
                                description,
                                false
                            )
                        }
                    }
                    else {
                        Toast.makeText(fragmentRootView.context, resources.getString(R.string.oops_error_text), Toast.LENGTH_SHORT).show()
                        cardsViewModel.bookCardsResponse.value = IRNetworkResult.Failure("Response Failed")
                    }
                }
                is IRNetworkResult.Failure -> {
                    // As with the other failures, the oops screen shows only while online.
                    if (isConnected) {
                        fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                        fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
                        val resourceId = resources.getIdentifier(CARDS_OOPS_IMAGE_RES_NAME, "raw", context?.packageName)
                        fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).findViewById<IRAppImageView>(R.id.cardsOopsImage).loadSvgImage(resourceId, resourceId)
                        fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.VISIBLE
                    }
                }
            }
        }

    /**
     * Get user profile via observe here to get user stats.
     */
    private val userProfileObserver =
        Observer<IRNetworkResult> { result ->
            when (result) {
                is IRNetworkResult.Requesting -> {
                }
                is IRNetworkResult.Success -> {
                    val userProfileMainResponse = result.response.body()
                    if (userProfileMainResponse is UserProfileMain) {
                        // Acts only on HTTP 200 with stats while Following is selected: it stores
                        // the stats, then loads Following or the follow-users screen.
                        if (result.response.code() == 200 && userProfileMainResponse.stats != null &&
                            currentSelectedToggleRecommendation == getString(R.string.following)
                        ) {
                            userPrefsHelper.updateUserStatsDataInPrefs(userProfileMainResponse.stats!!)
                            followingUniversalLoading = false
                            isUserFollowingAndFilterApplied()
                        }
                    }
                }
                is IRNetworkResult.Failure -> {
                }
            }
        }

    /**
     * Posted by the session helper after sign-in. When isLoginFromCardsFragment is set, it marks
     * Following as pending and checkForFollowingCards selects it.
     */
    internal var signInFromCardsFollowing = Observer<Boolean> { result ->
        if (SessionManagerHelper.getInstance().isLoginFromCardsFragment) {
            shouldForceFollowingEndPoint = true
            checkForFollowingCards()
        }
    }

    /**
     * Shows the stack with the filter icon enabled, copies the cards into a new ArrayList (the
     * cast below relies on this) and scrolls to the first card. Callers reposition the stack
     * afterwards when they need to.
     */
    private fun processCardsResponse(cards: List<CardsItem>) {
        fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE
        fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.GONE
        fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE
        fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
        fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.VISIBLE
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled = true
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).alpha = 1.0f

        cardsList = listOf()
        cardsList = ArrayList(cards)
        cardsDataAdapter.updateCardsData(cardsList as ArrayList<CardsItem>)
        fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).scrollToPosition(0)

        checkForSpinnerVisibility()
    }

    /**
     * Configures the card stack layout manager and attaches an empty cards adapter.
     */
    private fun initializeCards() {
        manager.setStackFrom(StackFrom.None)
        // Three cards are visible, each lower one offset by 8 and scaled by 0.95. Drags rotate a
        // card up to 20 degrees, and only horizontal swipes count.
        manager.setVisibleCount(3)
        manager.setTranslationInterval(8.0f)
        manager.setScaleInterval(0.95f)
        manager.setSwipeThreshold(0.3f)
        manager.setMaxDegree(20.0f)
        manager.setDirections(Direction.HORIZONTAL)
        manager.setCanScrollHorizontal(true)
        manager.setCanScrollVertical(false)
        // Accepts finger swipes as well as the swipe() and rewind() calls made by the buttons.
        manager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual)
        manager.setOverlayInterpolator(LinearInterpolator())
        fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).layoutManager = manager
        cardsDataAdapter = CardsDataRecyclerAdapter(
            fragmentRootView.context,
            emptyList(),
            cardShareClickListener,
            false
        )
        fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).adapter = cardsDataAdapter
        val itemAnimator = fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).itemAnimator
        // Turning off change animations keeps notifyItemChanged from cross-fading a card when it
        // is rebound.
        if (itemAnimator is DefaultItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
    }

    /**
     * Fills the counter format with the 1-based position and cardsCount, for example 3 and 12.
     */
    fun updateCardsCountText(count: Int) {
        fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).text = String.format(
            resources.getString(R.string.count_of_liked_cards_format_text),
            count,
            cardsCount
        )
    }

    /**
     * A drag by hand means the next onCardSwiped comes from a gesture, not a button.
     */
    override fun onCardDragging(direction: Direction?, ratio: Float) {
        isFromClick = false
    }

    override fun onCardSwiped(direction: Direction?) {
        // The manager has already advanced, so the swiped card sits one below the top: after the
        // first swipe the top is 1 and the index is 0.
        val currentSwipeIndex = if (manager.topPosition > 0) manager.topPosition - 1 else 0
        val maxSize = cardsDataAdapter.itemCount - 1

        if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {

            // 1️⃣ Pagination Logic
            if (hasNextSetOfRecommendationCards && currentSwipeIndex >= maxSize) {
                // Logs when a full page has been swiped to its last card.
                Timber.e("-------Pagination called------")
                Log.v(Companion.javaClass.name, " FIRST IF $hasNextSetOfRecommendationCards $currentSwipeIndex SIZE $maxSize")
            }

            // 2️⃣ Last card condition
            if (currentSwipeIndex == cardsList.size - 1) {

                // After the last card: Following without a filter switches the spinner to
                // Trending, and with a filter shows the change-filter message. Other toggles show
                // either the change-filter or the discover-titles message.
                if (currentSelectedToggleRecommendation.equals(getString(R.string.following))) {

                    val code = if (anyFilterAppiled)
                        TAG_NO_RECOMMENDATION_FILTER_APPLIED
                    else
                        TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED

                    when (anyFilterAppiled) {

                        true -> {
                            // Filter applied
                            AnalyticsUtils.logFilterClickEvent(fragmentRootView.context)
                            setNoRecommendationCardData(
                                code,
                                getContext()?.getString(R.string.no_cards_found).toString(),
                                getContext()?.getString(R.string.cards_change_filter).toString(),
                                false
                            )
                        }

                        else -> {
                            // Empty card default behaviour
                            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(0)
                            currentSelectedToggleRecommendation = getString(R.string.trending)
                            updatedCardFilterScreen(false)
                        }
                    }

                } else {
                    // Trending tab or other toggle option

                    val code = if (anyFilterAppiled)
                        TAG_NO_RECOMMENDATION_FILTER_APPLIED
                    else
                        TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED

                    // ✅ Filter Applied + No More Cards → Change Filter buttons
                    if (anyFilterAppiled) {
                        setNoRecommendationCardData(
                            code,
                            getContext()?.getString(R.string.cards_no_recom_no_filter_error).toString(),
                            getContext()?.getString(R.string.cards_change_filter).toString(),
                            false
                        )
                    } else {
                        // ❗ Filter NOT applied + No More Cards → Discover Titles
                        setNoRecommendationCardData(
                            code,
                            getContext()?.getString(R.string.card_no_recom_filter_error).toString(),
                            getContext()?.getString(R.string.cards_discover_titles).toString(),
                            false
                        )
                    }
                }
            }

            // 3️⃣ Track metrics
            addToMetricListUserAction(direction, currentSwipeIndex)
        }

        // Metrics + likes batching
        checkForBatchUpdateOfLikesAndMetrics()
        // Book mode: after the last card, the stack gives way to the next-book countdown.
        if (intentSource.equals(AppConstants.FROM_BOOK_OVERVIEW)) {
            if (manager.getTopPosition() == cardsCount) {
                view!!.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.VISIBLE
                showButtonAnimation()
            } else {
                view!!.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
            }
        }

        if (direction == Direction.Right) {
            // Handle right swipe action here
            if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).getEmailFromAccount().isEmpty()) {
                // A logged-out right swipe counts towards the login prompt, which is shown on
                // every 10th such swipe.
                shouldRewindCard = true
                counterToShowLoginDialog++
                checkCanShowLoginDialog()
            }
        }
        shouldRewindCard = false
        if (intentSource.equals(AppConstants.FROM_BOOK_OVERVIEW)) {
            if (selectedBookObjId.isNotEmpty()) {
                // Maps the finished state to 0. With 10 cards, after the tenth swipe position 10
                // stores the first card as last viewed and the counter reads 1. The early return
                // also skips the gesture logging below when the position is past the list.
                val topPosition =
                    if (manager.getTopPosition() == cardsCount) 0 else manager.getTopPosition()
                if (cardsList.size <= topPosition) return
                cardsDataAdapter.notifyItemChanged(topPosition - 1)
                updateCardsCountText(topPosition + 1)
                userPrefsHelper.updateLastViewedCardId(selectedBookObjId, cardsList[topPosition].bookCardId)
            }
        } else {
            val topPosition =
                if (manager.getTopPosition() == cardsCount) 0 else manager.getTopPosition()
            // The same mapping outside book mode, before rebinding the card below the top.
            cardsDataAdapter.notifyItemChanged(topPosition - 1)
        }

        // Check if its last card then enable/disable like dislike layout
        if (intentSource.equals(AppConstants.FROM_BOOK_OVERVIEW)) {
            if (manager.getTopPosition() == cardsCount) {
                view!!.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.VISIBLE
                showButtonAnimation()
            } else {
                view!!.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
            }
        }
        // Share-link entry gets the same countdown handling as book mode.
        if (fromShareSource.isNotEmpty() && fromShareSource.equals(GAConstants.Property.FROM_SHARE_SOURCE)) {
            if (manager.getTopPosition() == cardsCount) {
                view!!.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.VISIBLE
                showButtonAnimation()
            } else {
                view!!.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
            }
        }
        // Button-driven swipes stop here, because the buttons already logged and recorded their
        // action.
        if (isFromClick) return
        if (direction == Direction.Right) {
            doSlightVibrate()
            var likeListIndex =
                if (manager.getTopPosition() > 0) manager.getTopPosition() - 1 else 0
            if (cardsList.size > likeListIndex) {
                AnalyticsUtils.logCardLikeEvent(
                    fragmentRootView.context,
                    true,
                    cardsList[likeListIndex],
                    bookCateogryName,
                    bookSummaryType,
                    likeListIndex,
                    cardsList.size
                )
                // Keeps the same card from entering pending likes twice.
                val isAvailable: Boolean = cardActionLikeList.any {
                    it.bookCardId == cardsList[likeListIndex].bookCardId
                }
                if (!isAvailable) {
                    cardActionLikeList.add(cardsList[likeListIndex])
                }
                // Posts true on the session helper's createdCardInserted LiveData after a gesture
                // like.
                SessionManagerHelper.getInstance().createdCardInserted.value = true
            }
        } else if (direction == Direction.Left) {
            val index =
                if (manager.getTopPosition() > 0) manager.getTopPosition() - 1 else 0
            // A left gesture on a card whose dismiss tag is not unlike logs a like event with
            // false. Nothing is added to the unlike list on this path.
            if (!view!!.findViewById<AppCompatImageView>(R.id.dismissCardBtn).tag.toString()
                    .equals(resources.getString(R.string.cards_unlike_btn_text), ignoreCase = true)
            ) {
                AnalyticsUtils.logCardLikeEvent(
                    fragmentRootView.context,
                    false,
                    cardsList[index],
                    bookCateogryName,
                    bookSummaryType,
                    index,
                    cardsList.size
                )
            }
        }
    }

    private fun checkCanShowLoginDialog() {
        // Only exactly 10 triggers the dialog and restarts the count, so prompts come on the 10th,
        // 20th and later right swipes.
        if (counterToShowLoginDialog == 10) {
            counterToShowLoginDialog = 0
            showLoginDialog()
        }
    }

    /**
     * @param direction
     * Adds the user action and the time spent on the card at [position] to the metrics list
     */
    private fun addToMetricListUserAction(direction: Direction?, position: Int) {
        // Action codes: a right swipe is 1, a left swipe on a liked card is 2, and a left skip or
        // anything else is 0; the share handler uses 3. position must be a valid cardsList index.
        val metricInteraction: Int
        if (direction == Direction.Right) {
            metricInteraction = 1
        } else if (direction == Direction.Left) {
            if (fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).tag.toString()
                    .equals(resources.getString(R.string.cards_unlike_btn_text), ignoreCase = true)
            ) {
                metricInteraction = 2
            } else if (fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).tag.toString()
                    .equals(resources.getString(R.string.cards_skip_btn_text), ignoreCase = true)
            ) {
                metricInteraction = 0
            } else {
                metricInteraction = 0
            }
        } else {
            metricInteraction = 0
        }
        // Time spent on the card in milliseconds, measured from the card's startTimeMiles.
        val metricTimeSpend = System.currentTimeMillis() - cardsList[position].startTimeMiles
        val metricVisibleTimeStamp = AppUtils.metricVisibleTimeStamp(cardsList[position].startTimeMiles)
        val cardMetrics = CardMetrics(
            model = cardsList[position].recommendedModel,
            action_timestamp = metricVisibleTimeStamp,
            action = metricInteraction,
            duration = metricTimeSpend,
            book_card_id = cardsList[position].bookCardId,
            slot_id = cardsList[position].slotID
        )
        cardListMetrics.add(cardMetrics)
    }

    /**
     * Saves the liked/disliked cards once 15 are collected for a logged in user,
     * and the card metrics once 15 are recorded
     */
    private fun checkForBatchUpdateOfLikesAndMetrics() {
        // Likes and unlikes are counted together, so 9 likes and 6 unlikes reach 15; both lists
        // then go to the worker and are cleared. A logged-out user's likes are never batched here.
        if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).getEmailFromAccount()
                .isNotEmpty()
        ) {
            // This local cardsCount shadows the field of the same name.
            val cardsCount = if (cardActionLikeList.isNotEmpty()) cardActionLikeList.size else 0
            val dislikeCount =
                if (cardActionUnLikeList.isNotEmpty()) (cardsCount + cardActionUnLikeList.size) else cardsCount

            if (dislikeCount >= 15) {
                val cardIdIdArray = ArrayList<Long>()
                val dislikeCardIdArray = ArrayList<Long>()
                for (i in cardActionLikeList) {
                    cardIdIdArray.add(i.bookCardId)
                }
                for (i in cardActionUnLikeList) {
                    dislikeCardIdArray.add(i.bookCardId)
                }
                cardsViewModel.requestSaveCardsWorker(cardIdIdArray, dislikeCardIdArray)
                cardActionLikeList.clear()
                cardActionUnLikeList.clear()
            }
        }
        // Metrics are sent when the list holds exactly 15 entries. The list is not cleared here;
        // onMetricListResponse clears it on HTTP 200.
        if (cardListMetrics.isNotEmpty() && cardListMetrics.size == 15) {
            cardsViewModel.saveCardRecommendationMetric(cardListMetrics)
        }
    }

    // Advances the progress drawable of the next-book button on every animator frame
    private val timerListener = TimeAnimator.TimeListener { _, _, _ ->
        animationDrawable.setLevel(currentLevel)
        // ClipDrawable levels run from 0 to 10000. At 60 frames a second, for example, steps of 60
        // fill the bar in about 2.8 s, close to the 3 s countdown.
        currentLevel += 60
    }

    /**
     * Keeps the latest local liked cards for isLikedCard.
     */
    private val livedataLikedCardObserver = Observer<List<BookCardsItem>> {
        livedatalikedCardsBooksList = it
    }

    override fun onCardDisappeared(view: View?, position: Int) {

    }

    override fun onCardCanceled() {

    }

    /**
     * Each card that reaches the top refreshes the counter and the buttons for that card.
     */
    override fun onCardAppeared(view: View?, position: Int) {
        checkCardIsLiked(position)
    }

    override fun onCardRewound() {

    }

    /**
     * Updates the card counter, the reload button and the like/dismiss buttons
     * for the card at the given position.
     * @param position the position of the current item.
     */
    private fun checkCardIsLiked(position: Int) {
        // Positions outside the list are ignored. Position 0 shows the disabled reload icon, since
        // there is no earlier card to rewind to.
        if (cardsList.size > position){
            if (position <= 0){
            updateCardsCountText(1)
           fragmentRootView.findViewById<AppCompatImageView>(R.id.reloadButton).setImageResource(R.drawable.refresh_disable)
            }else{
                fragmentRootView.findViewById<AppCompatImageView>(R.id.reloadButton).setImageResource(R.drawable.refresh_latest)
                updateCardsCountText(position + 1)
            }
            if (isLikedCard(cardsList[position].bookId, cardsList[position].bookCardId)) {
                fragmentRootView.findViewById<AppCompatImageView>(R.id.likeButton).setImageResource(R.drawable.liked_latest)
                fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).setImageResource(R.drawable.dislike_latest)
                // For a liked card the dismiss button unlikes instead of skipping
                fragmentRootView.findViewById<AppCompatImageView>(R.id.likeButton).tag = "like"
                fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).tag = "unlike"
            } else {
                fragmentRootView.findViewById<AppCompatImageView>(R.id.likeButton).tag = "like"
                fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).tag = "skip"
               fragmentRootView.findViewById<AppCompatImageView>(R.id.likeButton).setImageResource(R.drawable.like_latest)
               fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).setImageResource(R.drawable.dismiss_cross)
            }
        }
    }
    /**
     * Shows a custom dialog prompting unauthenticated users to log in.
     * The login button opens the account screen and marks the card to be rewound.
     */
    private fun showLoginDialog() {
        // Shown to logged-out users from checkCanShowLoginDialog.
        val loginDialog = Dialog(requireContext())

        loginDialog.setContentView(layoutInflater.inflate(R.layout.login_strip_cards, null))

        loginDialog.findViewById<AppCompatButton>(R.id.btn_loginsignup).setOnClickListener {
            val context = fragmentRootView.context
            val activityIntent = Intent(context, AccountActivity::class.java)
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(activityIntent, null)
            shouldRewindCard = true
            loginDialog.dismiss()
        }

        loginDialog.findViewById<TextView>(R.id.txt_okay).setOnClickListener {
            loginDialog.dismiss()
        }
        // Only the two buttons close the dialog.
        loginDialog.setCancelable(false)
        loginDialog.window!!.setBackgroundDrawable(ColorDrawable(0x07000000))
        // The dialog is six sevenths of the screen width, so 1080 px gives 926 after rounding.
        val dialogWidth = (AppUtils.screenWidth * 6 / 7.toDouble()).roundToInt()
        loginDialog.window!!.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        loginDialog.show()
    }

    /**
     * Starts the progress animation and the countdown to the next book.
     * Updates the timer text each second and clears the current cards.
     */
    private fun showButtonAnimation() {
        // Shows 3 at once; after that, onTick shows the seconds left plus one, so 2999 ms shows 3
        // and 1999 shows 2. Each tick empties cardsList and sets cardsCount to 0. Ticks and the
        // finish do nothing once the animator is cancelled, and the finish clicks the next-book
        // button.
        view!!.findViewById<AppCompatTextView>(R.id.timerText).text = String.format(this.resources.getString(R.string.cards_next_book_timer_text), "3")
        currentLevel = 0
        animator.start()
        countTimer = object :
            android.os.CountDownTimer(3000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                if(!animator.isRunning) return

                isCounterRunning = true
                cardsList = arrayListOf()
                cardsCount = 0
                if (view?.findViewById<View>(R.id.timerText) != null)
                    view?.findViewById<AppCompatTextView>(R.id.timerText)?.text = String.format(
                        resources.getString(R.string.cards_next_book_timer_text),
                        ((millisUntilFinished / 1000) + 1).toString()
                    )
            }

            override fun onFinish() {
                if(!animator.isRunning) return

                isCounterRunning = false
                if (view?.findViewById<View>(R.id.nextBookProgressBtn) != null)
                    view?.findViewById<AppCompatButton>(R.id.nextBookProgressBtn)?.callOnClick()
            }
        }.start()
    }

    /**
     * Does nothing when the fragment has no context.
     */
    private fun openLoginScreen() {
        val context = context
        val activityIntent = context?.let { Intent(it, AccountActivity::class.java) }
        if (activityIntent != null) {
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(activityIntent, null)
        }
    }

    /**
     * Called by the filter adapter: when any category is selected, Clear gets the active colour
     * and is enabled; otherwise it turns grey and is disabled.
     */
    override fun filterCategoriesStates(isFilterNotEmpty: Boolean) {
        if (isFilterNotEmpty){
        fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear).setTextColor(resources.getColor(R.color.search_tab_header_text_color))
            fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear).isEnabled = true
        }else{
        fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear).setTextColor(resources.getColor(R.color.clear_text_color))
            fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear).isEnabled = false
        }
    }

    /**
     * Checks if a specific card has been liked by the user.
     * Checks the fetched liked cards list and the current session's like actions.
     * @param bookId The ID of the book containing the card
     * @param bookCardId The ID of the card to check
     * @return true if the card is liked, false otherwise
     */
    fun isLikedCard(bookId: Long, bookCardId: Long): Boolean {
        // Check in fetched liked cards
        val isLikedCard = livedatalikedCardsBooksList.any { bookAction ->
            bookAction.bookId == bookId && bookAction.cards.any { likedCard ->
                likedCard.bookCardId == bookCardId
            }
        }

        // Check in current session's liked cards
        val isLikedInAction = cardActionLikeList.any { likedCard -> 
            likedCard.bookCardId == bookCardId 
        }

        // Unlikes made in this session are not checked, so a card liked in the store still reports
        // as liked.
        return isLikedCard || isLikedInAction
    }

    /**
     * Removes from [duplicateList] the cards already present in [bookCards], matched by bookCardId.
     * Returns [duplicateList] itself when no card matches.
     */
    private fun duplicateListCards(bookCards: List<BookCardsItem>, duplicateList: List<CardsItem>) : List<CardsItem> {
        // The timing only feeds the log line.
        val beforeTime = System.currentTimeMillis()
        val savedAccount =
            UserAccountPrefsHelper.getInstance(fragmentRootView.context).getUserAccount()
        // The subject ids appear only in the log output; the session's subject is used when the
        // saved account has none.
        var subjectIds = savedAccount?.subject ?: ""
        if (subjectIds.isEmpty()) {
            subjectIds = SessionManagerHelper.getInstance().subject
        }
        val duplicateCards = ArrayList<CardsItem>()
        run {
            // Compares every stored card with every new card, so the cost grows with the number of
            // stored cards times the list size.
            bookCards.forEach { book ->
                book.cards.forEach { cardsItem ->
                    duplicateList.forEach { newPostCards ->
                        if (cardsItem.bookCardId == newPostCards.bookCardId) {
                            duplicateCards.add(newPostCards)
                        }
                    }
                }
            }
        }

        if (duplicateCards.isEmpty()) {
            val afterTime = System.currentTimeMillis()
            val differencetime = afterTime - beforeTime
            Timber.e("-----duplicateListCards finding subjectId--$subjectIds and duplicatelist size--${duplicateCards.size}, differencetime--$differencetime")

            return duplicateList
        }
        // Removes every element equal to a found duplicate, using CardsItem equality.
        val noDuplicatesList = duplicateList - duplicateCards
        val afterTime = System.currentTimeMillis()
        val differencetime = afterTime - beforeTime
        Timber.e("-----duplicateListCards finding subjectId--$subjectIds and duplicatelist size--${duplicateCards.size}, differencetime--$differencetime")
        return noDuplicatesList
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
