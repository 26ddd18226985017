package co.oblatia.android.fragment

import android.animation.TimeAnimator
import android.content.Context
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.R
import co.oblatia.android.adapter.CardsDataRecyclerAdapter
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.ProfileListAdapter
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.CommonProfileViewModel
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackListener

/**
 * Fragment that shows book cards as a swipeable stack and receives both the stack's swipe events
 * and category filter callbacks.
 */
class CardsFragment : Fragment(), CardStackListener, filterCategories {
    private var lastViewedCardId: Long = 0
    private lateinit var fragmentRootView: View
    var isConnected = false
    private var selectedBookId: Long = 0
    private var selectedBookObjId: String = ""
    private lateinit var animationDrawable: Drawable
    private lateinit var animator: TimeAnimator
    var bookCateogryName: String = ""
    private lateinit var cardsViewModel: CardsViewModel
    private var cardsCount: Int = 0
    var TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED: Int = 60
        private set
    val TAG_NO_RECOMMENDATION_FILTER_APPLIED = 59
    var isCardFilterListApplied: Boolean = false
    private lateinit var cardsDataAdapter: CardsDataRecyclerAdapter

    var userFirstVisit: Boolean = false

    var isTrendingFromFollowing: Boolean = false
    var bookSummaryType: String = ""
    var isFromClick: Boolean = false
    /**
     * Created on first access with the fragment's current context, so it must first be touched
     * while the fragment is attached.
     */
    private val manager by lazy { CardStackLayoutManager(context, this) }
    private var vibrator: Vibrator? = null
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    var doWeNeedToForceRefreshUI: Boolean = false
    var shouldForceFollowingEndPoint: Boolean = false
    /**
     * Card metrics held in memory until the server accepts them; on a rejected or failed send they
     * are written to the account prefs instead.
     */
    private val cardListMetrics: MutableList<CardMetrics> = mutableListOf()
    private var intentSource: String = ""
    private var fromShareSource: String = ""
    var cardsSpinnerArrayStandAlone: ArrayList<String> = ArrayList()
    var cardsSpinnerArrayBookPreview: ArrayList<String> = ArrayList()
    private val localLikedDeleteObserver = Observer<Boolean> { onLocalLikedDeleteChanged(it) }
    private val metricListResponseObserver = Observer<IRNetworkResult> { onMetricListResponse(it) }
    private lateinit var updateUserStatsObserver: Observer<Boolean>
    private lateinit var networkObserver: Observer<Boolean>
    private lateinit var likedCardsObserver: Observer<IRNetworkResult>
    private lateinit var recommendedUsersResponseObserver: Observer<IRNetworkResult>
    private lateinit var recommendedCardsResponseObserver: Observer<IRNetworkResult>
    private lateinit var bookResponseObserver: Observer<IRNetworkResult>
    private lateinit var cardsFilterResponse: Observer<IRNetworkResult>
    private lateinit var bookCardsObserver: Observer<IRNetworkResult>
    private lateinit var signInFromCardsFollowing: Observer<Boolean>
    private lateinit var userProfileObserver: Observer<IRNetworkResult>
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    private lateinit var timerListener: TimeAnimator.TimeListener
    private lateinit var livedataLikedCardObserver: Observer<List<BookCardsItem>?>
    private lateinit var profileSearchAdapter: ProfileListAdapter
    private lateinit var profileClickListener: ProfileClickListener

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentRootView = inflater.inflate(R.layout.cards_fragment_view, container, false)
        vibrator = fragmentRootView.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentRootView.context)
        profileSearchAdapter = ProfileListAdapter(ArrayList(), profileClickListener)
        initializeCards()
        // Both casts throw if the cards_swipelayout background is not a LayerDrawable with a
        // ClipDrawable layer under clip_drawable.
        val background: LayerDrawable =
            fragmentRootView.findViewById<View>(R.id.cards_swipelayout).getBackground() as LayerDrawable
        animationDrawable =
            background.findDrawableByLayerId(R.id.clip_drawable) as ClipDrawable
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled =
            false
        animator = TimeAnimator()
        // The listener has to be set before the animator starts, or its ticks reach nobody.
        animator.setTimeListener(timerListener)
        // Scoped to this fragment, so both view models keep their data when the view is rebuilt.
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)
        commonProfileViewModel = ViewModelProvider(this).get(CommonProfileViewModel::class.java)
        if (arguments != null) {
            arguments?.apply {
                // A missing card count reads as -1, missing ids as 0 and missing strings as empty.
                cardsCount = getInt("cards_count", -1)
                selectedBookId = getLong("selected_book_id", 0)
                selectedBookObjId = getString("object_id").orEmpty()
                lastViewedCardId = getLong("last_viewed_card_id", 0)
                bookSummaryType = getString("summary").orEmpty()
                bookCateogryName = getString("category").orEmpty()
                intentSource = getString("extra_source").orEmpty()
                fromShareSource = getString("title").orEmpty()
                // Book contents are only fetched up front for a share launch; this runs after the
                // view model exists above.
                if (fromShareSource.isNotEmpty()) {
                    if (fromShareSource == GAConstants.Property.FROM_SHARE_SOURCE) {
                        cardsViewModel.getBookContentsData(selectedBookObjId)
                    }
                }
            }
        }
        // Runs after the arguments are read, since intentSource is set from them.
        updateViewsBasedonIntentSource()
        setClickListeners()

        //Observers
        SessionManagerHelper.getInstance()
            .getNetworkLiveData().observe(viewLifecycleOwner, networkObserver)

        cardsViewModel.cardsFilterCategoryResponse.observe(viewLifecycleOwner, cardsFilterResponse)

        cardsViewModel.bookCardsResponse.observe(viewLifecycleOwner, bookCardsObserver)

        cardsViewModel.likedCardsResponse.observe(viewLifecycleOwner, likedCardsObserver)

        cardsViewModel.selectedBookResponse.observe(viewLifecycleOwner, bookResponseObserver)

        cardsViewModel.recommendedCardsResponse.observe(
            viewLifecycleOwner,
            recommendedCardsResponseObserver
        )

        cardsViewModel.cardsFromLocal.observe(viewLifecycleOwner, livedataLikedCardObserver)

        SessionManagerHelper.getInstance().getLocalLikedDeleteData()
            .observe(viewLifecycleOwner, localLikedDeleteObserver)

        cardsViewModel.metricsListResponseData.observe(
            viewLifecycleOwner,
            metricListResponseObserver
        )
        cardsViewModel.recommendedUsersData.observe(
            viewLifecycleOwner,
            recommendedUsersResponseObserver
        )
        SessionManagerHelper.getInstance()
            .getUpdateUserStats().observe(viewLifecycleOwner, updateUserStatsObserver
            )

        commonProfileViewModel.userProfileResponse.observe(
            viewLifecycleOwner,
            userProfileObserver
        )

        SessionManagerHelper.getInstance()
            .getSignInFromCardsFollowing().observe(viewLifecycleOwner, signInFromCardsFollowing)

        return fragmentRootView
    }

    private fun onLocalLikedDeleteChanged(
        it: Boolean
    ) {
        // A false value leaves the list untouched.
        if (it) {
            cardsDataAdapter.notifyDataSetChanged()
        }
    }

    // Clears the stored metrics once the server accepted them, otherwise keeps them for a later retry
    private fun onMetricListResponse(
        it: IRNetworkResult?
    ) {
        // A null or any other result type changes nothing, and the metrics stay in memory.
        when (it) {
            is IRNetworkResult.Success<*> -> {
                // Only a 200 counts as accepted; any other code inside a Success keeps the
                // metrics, just like a Failure.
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
        }
    }

}
