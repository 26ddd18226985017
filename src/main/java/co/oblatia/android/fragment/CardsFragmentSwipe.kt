package co.oblatia.android.fragment

import android.animation.TimeAnimator
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Vibrator
import android.view.View
import android.view.animation.Animation
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import co.oblatia.android.adapter.CardsDataRecyclerAdapter
import co.oblatia.android.adapter.CardsFilterRecyclerAdapter
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.model.CardsFilterCategoryItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.ProfileListAdapter
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.BookViewModel
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.CommonProfileViewModel
import com.yuyakaido.android.cardstackview.CardStackListener

/**
 * Implements the card-stack swipe callbacks plus the filter and day/night callbacks, so this
 * fragment is the single receiver for all three.
 */
class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories,
    OnDayNightStateChanged {

    private var lastViewedCardId = 0L
    private var lastViewedFollowingCardId = 0L

    private val TO_CHECK_ISLOGIN_SUCCESS: Int

    private var anyFilterAppiled = false

    private var debugCounter = 0
    private var lastDebugTimeStamp = 0L
    private val MULTI_TAP_INTERVAL: Int
    private var lastViewedFollowingCardSize = 0

    companion object {
        private const val DOUBLE_CLICK_TIME_DELTA = 3000L
        /**
         * Passes an empty Bundle rather than null, so the arguments property is never null on an
         * instance built here.
         */
        fun newInstance(): CardsFragmentSwipe {
            val args = Bundle()

            return CardsFragmentSwipe().apply {
                arguments = args
            }
        }
    }

    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException, so each one must be set before its first read.
     */
    private lateinit var profileSearchAdapter: ProfileListAdapter
    private lateinit var commonProfileViewModel: CommonProfileViewModel

    private var hasNextSetOfRecommendationCards = false

    private lateinit var fromShareSource: String

    private lateinit var cardsDataAdapter: CardsDataRecyclerAdapter
    private lateinit var cardsFliterAdapter: CardsFilterRecyclerAdapter
    private lateinit var bookViewModel: BookViewModel
    /**
     * Public so code outside the fragment can reach the same view model; it has the same lateinit
     * rule as the private fields.
     */
    lateinit var cardsViewModel: CardsViewModel

    /**
     * Null until an animation is created; callers must handle the null case.
     */
    private var animation: Animation? = null

    private var animator: TimeAnimator? = null
    private var currentLevel: Int = 0
    private var countTimer: CountDownTimer? = null
    private var internalUIUpdatePreferences: SharedPreferences? = null

    private var TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED: Int
    private val TAG_NO_RECOMMENDATION_FILTER_APPLIED: Int

    private val NO_RECOMMENDATION_IMAGE_RES_NAME: String
    private val CARDS_OOPS_IMAGE_RES_NAME: String
    private val SERVER_DOWN_IMAGE_RES_NAME: String
    private val CARD_ALERT_ICON: String

    var cardsCount = 0

    private lateinit var userPrefsHelper: UserAccountPrefsHelper

    private var isCardFilterListApplied = false

    private var isCounterRunning: Boolean = false

    lateinit var fragmentRootView: View
    private var offsetLimit = 4
    /**
     * Evaluated once when the fragment is built: with offsetLimit 4 this gives 2. Later changes to
     * offsetLimit do not update it.
     */
    private var baseOffSetValue = offsetLimit - 2

    private var isConnected = true
    private var selectedBookId = 0L

    private var shouldRewindCard: Boolean = false

    private var vibrator: Vibrator? = null

    private var isTrendingFromFollowing: Boolean = false

    private var userFirstVisit = false
    private var isFreshFilterCall = false


    private lateinit var cardActionUnLikeList: List<CardsItem>

    private lateinit var cardActionLikeList: List<CardsItem>
    private var counterToShowLoginDialog = 1

    private var animationDrawable: Drawable? = null

    /**
     * Created eagerly, unlike the lateinit lists, so metrics can be added before any card data
     * arrives.
     */
    private val cardListMetrics: MutableList<CardMetrics> = ArrayList()
    private lateinit var cardsSpinnerArrayStandAlone: ArrayList<String>
    private lateinit var cardsSpinnerArrayBookPreview: ArrayList<String>

    private lateinit var selectedBookObjId: String

    private lateinit var livedatalikedCardsBooksList: List<BookCardsItem>

    private var doWeNeedToForceRefreshUI = false

    private lateinit var appliedFilterIds: String

    private var isFromClick = false
    private lateinit var cardsFliterList: List<CardsFilterCategoryItem>
    lateinit var cardsList: List<CardsItem>


    private lateinit var intentSource: String
    private var shouldForceFollowingEndPoint: Boolean = false
    private var silentLoading: Boolean = false
    private var followingUniversalLoading: Boolean = false

    private lateinit var currentSelectedToggleBookPreview: String
    private lateinit var currentSelectedToggleRecommendation: String

    private lateinit var bookSummaryType: String
    private lateinit var bookCateogryName: String
    lateinit var profileDataPref: profileDataPref

    /**
     * Each observer is kept in a field so the same instance is available both for registering and
     * for removing it.
     */
    private val localLikedDeleteObserver: Observer<Boolean>
    private val metricListResponseObserver: Observer<IRNetworkResult>
    private val updateUserStatsObserver: Observer<Boolean>
    private val networkObserver: Observer<Boolean>
    private val likedCardsObserver: Observer<IRNetworkResult>
    private val recommendedUsersResponseObserver: Observer<IRNetworkResult>
    private val recommendedCardsResponseObserver: Observer<IRNetworkResult>
    private val bookResponseObserver: Observer<IRNetworkResult>
    private val bookResponseDeatilObserver: Observer<IRNetworkResult>
    private val cardsFilterResponse: Observer<IRNetworkResult>
    private val bookCardsObserver: Observer<IRNetworkResult>
    private val userProfileObserver: Observer<IRNetworkResult>
    private val signInFromCardsFollowing: Observer<Boolean>
    private val signInFromCardsSwipeLike: Observer<Boolean>
    private val cardsCommentCountObserver: Observer<Boolean>
    private val timerListener: TimeAnimator.TimeListener
    private val livedataLikedCardObserver: Observer<List<BookCardsItem>>

}
