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

class CardsFragment : Fragment(), CardStackListener, filterCategories {

    companion object {
        /**
         * The empty Bundle makes arguments non-null from creation, so later code can add to it
         * without a null check.
         */
        fun newInstance() = CardsFragment().apply {
            arguments = Bundle()
        }
    }

    internal lateinit var fragmentRootView: View
    private var cardsList: List<CardsItem> = arrayListOf()

    private var cardsDataAdapter: CardsDataRecyclerAdapter? = null

    private var cardsFliterAdapter: CardsFilterRecyclerAdapter? = null

    // Created lazily at the time of the first call
    private val manager: CardStackLayoutManager by lazy {
        // Lazy creation defers reading fragmentRootView until first use. Touching manager before
        // the lateinit view is assigned throws UninitializedPropertyAccessException. The fragment
        // is passed as the CardStackListener, so swipe callbacks land on this class.
        CardStackLayoutManager(fragmentRootView.context, this)
    }
    private val NO_RECOMMENDATION_IMAGE_RES_NAME =
        "cards_recommendation_over"
    private val CARDS_OOPS_IMAGE_RES_NAME = "cards_oops_image"
    private val SERVER_DOWN_IMAGE_RES_NAME = "server_down_image"
    private val CARD_ALERT_ICON = "card_alert_icon"

    private lateinit var commonProfileViewModel: CommonProfileViewModel
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private var animationDrawable: Drawable? = null
    private var debugCounter = 0
    private var isFromClick = false
    private var profileSearchAdapter: ProfileListAdapter? = null
    private var countTimer: CountDownTimer? = null
    private var animator: TimeAnimator? = null
    private var vibrator: Vibrator? = null
    private var isTrendingFromFollowing = false
    private var isConnected = false
    private var cardsFliterList = listOf<CardsFilterCategoryItem>()
    internal var cardsCount = 0
    /**
     * anyFilterAppiled, isCardFilterListApplied and appliedFilterIds together hold the current
     * filter state. An empty appliedFilterIds string stands for no filter ids.
     */
    private var anyFilterAppiled = false
    /**
     * baseOffSetValue and offsetLimit track paging through recommendation cards.
     * hasNextSetOfRecommendationCards marks whether another page is expected.
     */
    private var baseOffSetValue = 0
    private var offsetLimit = 0
    private var hasNextSetOfRecommendationCards = false
    private var shouldRewindCard = false
    private var silentLoading = false
    private var fromShareSource = ""

    private var shouldForceFollowingEndPoint = false

    private var doWeNeedToForceRefreshUI = false

    /**
     * 0 means no card has been viewed yet.
     */
    private var lastViewedCardId: Long = 0

    private var selectedBookObjId: String = ""
    internal lateinit var cardsViewModel: CardsViewModel
    private var followingUniversalLoading: Boolean = false
    private var intentSource: String = ""
    private var currentSelectedToggleBookPreview: String = "Oblatia"
    /**
     * Defaults select the Oblatia book preview and the Trending recommendation toggle.
     */
    private var currentSelectedToggleRecommendation = "Trending"

    private var isFreshFilterCall: Boolean = false
    private var bookSummaryType = ""
    private var bookCateogryName = ""

    private var isCardFilterListApplied: Boolean = false

    private var userFirstVisit: Boolean = true
    private var internalUIUpdatePreferences: SharedPreferences? = null

    /**
     * Cards liked and unliked in this session are kept in separate lists.
     */
    private var cardActionUnLikeList: MutableList<CardsItem> = ArrayList()
    private var cardActionLikeList: MutableList<CardsItem> = ArrayList()
    private var livedatalikedCardsBooksList: List<BookCardsItem> = ArrayList()

    /**
     * Each observer is a single field instance, so the same object can be handed to
     * LiveData.removeObserver, which matches observers by identity.
     */
    private val updateUserStatsObserver = Observer<Boolean> {
        updateUserStatsObserver_lambda_2(it)
    }

    private val localLikedDeleteObserver = Observer<Boolean> {
        localLikedDeleteObserver_lambda_0(it)
    }

    private val profileClickListener = object : ProfileListAdapter.ProfileClickListener {
        override fun searchProfileClickListener(profileData: List<UserProfileResult>, i: Int) {
            // Tapping the signed-in user's own entry opens the profile tab of
            // BottomNavigationActivity instead of the third-party profile screen.
            if (profileData[i].userprofile.login_id == userPrefsHelper.loginId) {
                // context is null once the fragment is detached, and then the tap does nothing.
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

        override fun followClickListener(profile: UserProfileResult, i: Int) {
            if (isConnected()) {
                // A non-empty account email is the only sign-in test here. Without one, the follow
                // is not sent and only a toast is shown.
                if (userPrefsHelper.emailFromAccount.isNotEmpty()) {
                    cardsViewModel.followOtherUser(profile.userprofile.login_id)
                    setShouldForceFollowingEndPoint(true)
                    // Following someone unlocks the following tab and the filter icon. Both are
                    // enabled, and alpha 1f makes the icon fully opaque.
                    fragmentRootView.findViewById<RelativeLayout>(R.id.relative_following)
                        .setBackgroundResource(R.drawable.free_book_share_bg)
                    fragmentRootView.findViewById<RelativeLayout>(R.id.relative_following).isEnabled =
                        true
                    fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled =
                        true
                    fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).alpha =
                        1f

                    val model = Stats("", 0, 0, 0)

                    // When no stats are stored, a default Stats() is used as the base. The follow
                    // count is raised by one and written back, so a stored value of 4 becomes 5.
                    val currentModel = userPrefsHelper.getUserStatsDataInPref()
                        ?: Stats()
                    currentModel.follows = userPrefsHelper.getUserStatsDataInPref()?.follows!! + 1

                    userPrefsHelper.updateUserStatsDataInPrefs(currentModel)


                } else {
                    // Shown only when no account email is stored.
                    fragmentRootView.context.toast("Please do login to follow!...")
                }

            } else {
                // Without a connection no follow request is sent and stored stats stay unchanged.
                fragmentRootView.context.toast(resources.getString(R.string.no_internet_taost_message))
            }

        }

    }

    private val TO_CHECK_ISLOGIN_SUCCESS = 101
    private var counterToShowLoginDialog = 0
    private var lastDebugTimeStamp = -1L
    private val MULTI_TAP_INTERVAL = 1000
    private var currentLevel: Int = 0
    private var isCounterRunning = false
    private var selectedBookId: Long = 0

    private val metricListResponseObserver = Observer<IRNetworkResult> {
        metricListResponseObserver_lambda_1(it)
    }

    private val networkObserver = Observer<Boolean> {
        networkObserver_lambda_21(it)
    }

    private var appliedFilterIds = ""

    private val likedCardsObserver = Observer<IRNetworkResult> {
        likedCardsObserver_lambda_22(it)
    }

    private val recommendedUsersResponseObserver = Observer<IRNetworkResult> {
        recommendedUsersResponseObserver_lambda_23(it)
    }

    private val recommendedCardsResponseObserver = Observer<IRNetworkResult> {
        recommendedCardsResponseObserver_lambda_25(it)
    }

    /**
     * 0 and 1 tell the empty recommendation state without a filter apart from the one with a
     * filter applied.
     */
    private var TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED = 0
    private val TAG_NO_RECOMMENDATION_FILTER_APPLIED = 1
    private val bookResponseObserver = Observer<IRNetworkResult> {
        bookResponseObserver_lambda_26(it)
    }

    private val cardListMetrics = mutableListOf<CardMetrics>()

    private val cardsFilterResponse = Observer<IRNetworkResult> {
        cardsFilterResponse_lambda_29(it)
    }

    private val bookCardsObserver = Observer<IRNetworkResult> {
        bookCardsObserver_lambda_31(it)
    }

    private val userProfileObserver = Observer<IRNetworkResult> {
        userProfileObserver_lambda_32(it)
    }

    private val signInFromCardsFollowing = Observer<Boolean> {
        signInFromCardsFollowing_lambda_33(it)
    }
    private var cardsSpinnerArrayStandAlone = arrayListOf<String>()
    private var cardsSpinnerArrayBookPreview = arrayListOf<String>()

    private val cardShareClickListener = object : CardShareClickListener {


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

        override fun onProfileClicked(profile: Profile) {

            // Profile.loginId is converted with toLong() before comparing with the stored Long id.
            // A non-numeric value throws NumberFormatException here.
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
                bookObjectId = when (intentSource) {
                    AppConstants.FROM_NAVIGATION_STANDALONE_TAB -> cardItem.bookObjectId
                    AppConstants.FROM_BOOK_OVERVIEW -> selectedBookObjId
                    else -> selectedBookObjId

                }
            )

            // The book travels through the SessionManagerHelper singleton, not as an intent extra.
            // The intent below carries no book data.
            SessionManagerHelper.getInstance().setIntentExtraBookObj(bookObj)


            context?.let { context ->
                val intent = Intent(context, BookOverViewActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent, null)
            }
        }

        override fun onUpdateDebugViewStrip(recommendedType: String) {

            //base color for not recognizable
            fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).visibility =
                View.VISIBLE

            fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList =
                ColorStateList.valueOf(Color.WHITE)

            // Type names are matched case-insensitively. popular is green, encoder gray and
            // surprise cyan; any other value falls to black.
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

        // Like state for a card is answered by isLikedCard, keyed by both card id and book id.
        override fun isLikedCardValue(cardId: Long, bookId: Long): Boolean {
            return isLikedCard(cardId, bookId)
        }

        override fun likedThisCard(cardId: Long, bookId: Long) {

        }

    }

    /**
     * TimeAnimator reports totalTime and deltaTime in milliseconds, since start and since the
     * previous frame.
     */
    private val timerListener =
        TimeAnimator.TimeListener { animation, totalTime, deltaTime ->
            timerListener_lambda_40(animation, totalTime, deltaTime)
        }

    private val livedataLikedCardObserver = Observer<List<BookCardsItem>> {
        livedataLikedCardObserver_lambda_41(it)
    }

}
