/*
 * Runs a swipeable card stack in one of two modes picked by the extra_source argument: recommended
 * cards with a Trending or Following toggle in the standalone tab, or a single book's cards,
 * opened from a book overview or a shared link. onCreateView ties the view models' LiveData to
 * observers, and the network observer then starts the first load. Each IRNetworkResult
 * (Requesting, Success, Failure) decides which of the loading, stack, oops, empty and no-network
 * layouts is visible. Swipe callbacks move the top position, record per-card metrics and keep
 * likes and unlikes in memory. These are sent in batches of 15, or when the fragment pauses or is
 * hidden. The filter panel, the spinner and the share flow all lead back to the same
 * CardsViewModel request methods.
 */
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
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import co.oblatia.android.R
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.adapter.CardShareClickListener
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.toast
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.Profile
import co.oblatia.android.model.Stats
import co.oblatia.android.model.UserProfileResult
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.android.utils.AppConstants
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import java.util.ArrayList
import android.view.animation.LinearInterpolator
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.StackFrom
import com.yuyakaido.android.cardstackview.SwipeableMethod
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.model.UserAccount
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ThemeHelper
import de.hdodenhof.circleimageview.CircleImageView
import androidx.appcompat.widget.AppCompatSpinner
import co.oblatia.android.analytics.AnalyticsDispatcher
import co.oblatia.android.analytics.event.AnalyticsEvent
import co.oblatia.android.model.SaveLikesModel
import android.graphics.drawable.GradientDrawable
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SearchView
import co.oblatia.android.view.IRAppImageView
import android.app.PendingIntent
import android.os.Build
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import co.oblatia.android.activity.BookCardsViewActivity
import co.oblatia.android.activity.CommentsActivity
import co.oblatia.android.app.AppSelectedReceiver
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.notifications.BranchInternalObject
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.ShareUtils
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Duration
import com.yuyakaido.android.cardstackview.RewindAnimationSetting
import io.branch.referral.Branch
import io.branch.referral.BranchError
import timber.log.Timber
import android.view.MotionEvent
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.helper.CardsHelper
import android.view.animation.AccelerateInterpolator
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting
import android.widget.AdapterView
import co.oblatia.android.model.BookCardsResponse
import androidx.recyclerview.widget.LinearLayoutManager
import co.oblatia.android.helper.setMargins
import co.oblatia.android.helper.toArrayList
import co.oblatia.android.model.ProfileSearch
import android.view.View.GONE
import android.view.View.VISIBLE
import co.oblatia.android.CardCreation.Ui.CardCreationMainActivity
import co.oblatia.android.model.CardsFilters
import retrofit2.Response
import androidx.recyclerview.widget.DefaultItemAnimator
import co.oblatia.android.model.UserProfileMain
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import co.oblatia.android.activity.AccountActivity
import kotlin.math.roundToInt
import android.annotation.SuppressLint
import androidx.appcompat.app.AppCompatDelegate

/**
 * Implements CardStackListener for swipe events, filterCategories so the filter adapter can switch
 * the Clear button, and OnDayNightStateChanged for theme changes made while the fragment is
 * showing.
 */
class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories,
    OnDayNightStateChanged {

    /**
     * Card id the book stack resumes at. It starts from the argument, then handleBookCardsResult
     * replaces it with the value stored for selectedBookObjId, unless the screen was opened from a
     * shared link.
     */
    private var lastViewedCardId = 0L
    /**
     * Read from preferences on every successful recommended-cards response. It is matched against
     * the new list only in the Following toggle, together with lastViewedFollowingCardSize.
     */
    private var lastViewedFollowingCardId = 0L

    private val TO_CHECK_ISLOGIN_SUCCESS = 101

    /**
     * True when at least one filter category has status 1 at the last apply, close or filter-list
     * response. It picks the empty-state tag and texts, and whether Following requests use the
     * filtered endpoint.
     */
    private var anyFilterAppiled = false

    /**
     * Tap counter and previous tap time for handleDebugTouch.
     */
    private var debugCounter = 0
    private var lastDebugTimeStamp = 0L
    /**
     * Largest gap in milliseconds between two taps that still counts toward turning on the debug
     * view. A longer gap restarts the count.
     */
    private val MULTI_TAP_INTERVAL = 2000
    /**
     * List size saved with the last viewed Following card. Restoring the position needs the new
     * list to have exactly this size, so a list that grew or shrank starts from the top.
     */
    private var lastViewedFollowingCardSize = 0

    /**
     * The handlers in the companion get the fragment as a parameter and still read its private
     * members, because a companion object shares its class's private access.
     */
    companion object {
        private const val DOUBLE_CLICK_TIME_DELTA = 3000L
        /**
         * Always sets an empty Bundle, so onCreateView's arguments block runs and every lookup
         * falls back to its default: cards_count gives -1, longs give 0 and missing strings become
         * "".
         */
        fun newInstance(): CardsFragmentSwipe {
            val args = Bundle()

            return CardsFragmentSwipe().apply {
                arguments = args
            }
        }

        // Reloads the profile data of a logged-in user when the user stats are flagged for update
        private fun onUserStatsUpdated(
            fragment: CardsFragmentSwipe,
            it: Boolean
        ) {
            // Runs only when the flag is true, the network is up and the fragment is visible.
            // onHiddenChanged sets this flag to true each time the fragment is shown, so every
            // show of a connected, visible screen lands here.
            if (it && fragment.isConnected && fragment.isVisible) {
                val userPreferenceHelper =
                    UserAccountPrefsHelper.getInstance(fragment.fragmentRootView.context)
                // A non-empty account email is how this code tells a logged-in user throughout.
                if (userPreferenceHelper.emailFromAccount.isNotEmpty()) {
                    fragment.commonProfileViewModel.getUserProfileData()
                }
            }

        }

        // Updates the card stack views for the recommended cards request states.
        private fun handleRecommendedCardsResponse(
            cardsFragmentSwipe: CardsFragmentSwipe,
            networkResponse: IRNetworkResult
        ) {
            // Handles every state of the recommended-cards LiveData. applyFilterClick,
            // clearFilterClick and onFilterApplyClick also post Requesting into it directly, so
            // the loader appears before the real request reports back.
            when (networkResponse) {
                is IRNetworkResult.Requesting -> {
                    // Requesting keeps the outer stack container but hides the inner stack, so
                    // only the loader shows. The count text, next-book, error, empty-state and
                    // spinner views are hidden too.
                    cardsFragmentSwipe.fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount)
                        .visibility = GONE
                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                        VISIBLE
                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility =
                        VISIBLE
                    cardsFragmentSwipe.fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility =
                        GONE
                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                        GONE

                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility =
                        GONE
                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                        GONE


                    // getView() is forced non-null here. The observer is registered with
                    // viewLifecycleOwner, so it is only called while the view exists.
                    AppUtils.updateLoaderImage(
                        cardsFragmentSwipe.fragmentRootView.context,
                        cardsFragmentSwipe.getView()
                            ?.findViewById<View>(R.id.cardsLoadingView)!!
                            .findViewById<IRAppImageView>(R.id.loaderImage)
                    )
                    // This loader hides its caption. updatedCardFilterScreen shows the caption
                    // when the same loader appears for a fresh filter call.
                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingView)
                        .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = GONE

                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility = GONE

                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = GONE
                }

                is IRNetworkResult.Success -> {

                    // The as? cast turns a null body, or a body of any other type, into null, so
                    // that case shows the same empty state as a list with no cards.
                    val book = networkResponse.response.body() as? BookCardsItem
                    if (book == null || book.cards.isEmpty()) {
                        cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility =
                            GONE
                        // The tag is stored on the empty-state button. handleCardTagClick branches
                        // on it: the filter tag reopens the filter panel, and the no-filter tag
                        // offers another source.
                        val tagId =
                            if (cardsFragmentSwipe.anyFilterAppiled) cardsFragmentSwipe.TAG_NO_RECOMMENDATION_FILTER_APPLIED else  cardsFragmentSwipe.TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED
                        // This string becomes the empty-state message, and the next one becomes
                        // the button text. That is the order setNoRecommendationCardData takes
                        // them in.
                        val noDataString = if (cardsFragmentSwipe.anyFilterAppiled) {
                            cardsFragmentSwipe.context?.getString(R.string.no_cards_found_filter).toString()
                        } else {
                            cardsFragmentSwipe.context?.getString(R.string.no_cards_found).toString()
                        }
                        val noDataDescription = if (cardsFragmentSwipe.anyFilterAppiled) {
                            cardsFragmentSwipe.context?.getString(R.string.cards_change_filter).toString()
                        } else {
                            // With no filter, the button text depends on where the screen came
                            // from. Any source other than the standalone tab or a book overview
                            // leaves the button with empty text.
                            if(cardsFragmentSwipe.intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)){
                                cardsFragmentSwipe.context?.getString(R.string.cards_toggle_stand_alone_trending).toString()
                            }else if(cardsFragmentSwipe.intentSource.equals(AppConstants.FROM_BOOK_OVERVIEW)){
                                cardsFragmentSwipe.context?.getString(R.string.cards_toggle_stand_alone).toString()
                            }else{
                                ""
                            }
                        }
                        cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = VISIBLE
                        cardsFragmentSwipe.setNoRecommendationCardData(tagId,noDataString,noDataDescription,false
                           )
                    } else {
                        // A full page suggests that more cards may follow. For example, if exactly
                        // RECOMMENDED_CARDS_LIMIT cards arrive the flag is true, and with one card
                        // fewer it is false. onCardSwiped only logs this flag.
                        cardsFragmentSwipe.hasNextSetOfRecommendationCards = book.cards.size == AppConstants.RECOMMENDED_CARDS_LIMIT
                        // processCardsResponse replaces the list and scrolls to position 0. The
                        // position restore below must run after it, or the scroll would undo it.
                        cardsFragmentSwipe.processCardsResponse(book.cards)
                        // cardsCount is the denominator that updateCardsCountText uses. It is also
                        // the top position that counts as the end of the stack in onCardSwiped.
                        cardsFragmentSwipe.cardsCount = book.cards.size

                        cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = VISIBLE

                         // Both preference values are keyed by selectedBookObjId, the same key
                         // onCardSwiped writes them under in the Following toggle.
                         cardsFragmentSwipe.lastViewedFollowingCardId =
                             UserAccountPrefsHelper.getInstance(cardsFragmentSwipe.fragmentRootView.context)
                                 .getLastViewedFollowingCardId(cardsFragmentSwipe.selectedBookObjId)

                        cardsFragmentSwipe.lastViewedFollowingCardSize =
                            UserAccountPrefsHelper.getInstance(cardsFragmentSwipe.fragmentRootView.context)
                                .getLastViewedFollowingCardSize(cardsFragmentSwipe.selectedBookObjId)
                        // Restore the last viewed card position for the "following" toggle
                        if(cardsFragmentSwipe.currentSelectedToggleRecommendation.equals(cardsFragmentSwipe.getString(R.string.following))){
                        // Example: a saved card id of 42 with a saved size of 20. If card 42 is at
                        // index 3 of a 20-card list, the top moves to 3 and the counter shows 4.
                        // If the list now has 18 cards, nothing moves and the stack starts at 0.
                        for ((index, value) in cardsFragmentSwipe.cardsList.withIndex()) {
                            if (value.bookCardId == cardsFragmentSwipe.lastViewedFollowingCardId && cardsFragmentSwipe.cardsList.size == cardsFragmentSwipe.lastViewedFollowingCardSize){

                                cardsFragmentSwipe.manager.setTopPosition(index)
                                cardsFragmentSwipe.manager.scrollToPosition(index)
                                Log.v(Companion::class.java.name," FOR EACH LOOP FOLLOWING ")
                                cardsFragmentSwipe.updateCardsCountText(index + 1)
                                }
                        }
                    }

                    }
                    // Clearing this flag makes the next updatedCardFilterScreen(false) show the
                    // stack instead of the loader. It happens for both empty and non-empty
                    // results.
                    cardsFragmentSwipe.isFreshFilterCall = false
                }

                is IRNetworkResult.Failure -> {
                    cardsFragmentSwipe.isFreshFilterCall = false
                    // The oops screen is shown only while connected. When offline, networkObserver
                    // already shows the no-network layout, and the two must not be stacked.
                    if (cardsFragmentSwipe.isConnected) {
                        cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                            GONE
                        cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                            GONE

                        // The image is looked up by name in res/raw. getIdentifier returns 0 when
                        // no such resource exists, and that 0 is passed straight to loadSvgImage.
                        val stringDrawableId = cardsFragmentSwipe.resources.getIdentifier(
                            cardsFragmentSwipe.CARDS_OOPS_IMAGE_RES_NAME,
                            "raw",
                            cardsFragmentSwipe.context?.packageName
                        )
                        cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout)
                            .findViewById<IRAppImageView>(R.id.cardsOopsImage)
                            .loadSvgImage(stringDrawableId, stringDrawableId)
                        cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                            VISIBLE
                    }
                }
            }
        }

        // Stores the summary type and category of the loaded book, or shows the error view.
        private fun handleBookResponse(cardsFragmentSwipe: CardsFragmentSwipe, networkResponse: IRNetworkResult) {
            // Handles the book fetched for a shared-link open. Success keeps only the summary type
            // and category, which later analytics calls attach to card events.
            when (networkResponse) {
                is IRNetworkResult.Requesting -> {
                }
                is IRNetworkResult.Success -> {

                    (networkResponse.response.body()
                            as? BooksItem)
                        ?.let { book ->

                            cardsFragmentSwipe.bookSummaryType = book.summaryType
                            cardsFragmentSwipe.bookCateogryName = book.categoryName

                        }

                }
                is IRNetworkResult.Failure -> {



                    // On failure the stack and next-book layouts are hidden and the oops image is
                    // shown. Unlike the other handlers, this one does it regardless of
                    // connectivity.
                    cardsFragmentSwipe.view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility =
                        GONE
                    cardsFragmentSwipe.view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility =
                        GONE

                    val stringDrawableId = cardsFragmentSwipe.resources.getIdentifier(
                        cardsFragmentSwipe.CARDS_OOPS_IMAGE_RES_NAME,
                        "raw",
                        cardsFragmentSwipe.context?.packageName
                    )
                    cardsFragmentSwipe.view?.findViewById<LinearLayout>(R.id.cardsOopsLayout)!!.findViewById<IRAppImageView>(R.id.cardsOopsImage).loadSvgImage(stringDrawableId, stringDrawableId)
                    cardsFragmentSwipe.view?.findViewById<LinearLayout>(R.id.cardsOopsLayout)!!.visibility = VISIBLE

                }
            }
        }


        // Opens the card creation screen once the book details are loaded.
        private fun handleBookDetailResponse(cardsFragmentSwipe: CardsFragmentSwipe, networkResponse: IRNetworkResult) {
            // Handles the book fetched by onCreateCardClick. It uses its own loader,
            // cardsLoadingViewBookDetails, so the card stack behind it stays as it is.
            when (networkResponse) {
                is IRNetworkResult.Requesting -> {
                    AppUtils.updateLoaderImage(
                        cardsFragmentSwipe.fragmentRootView.context,
                        cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingViewBookDetails)
                            .findViewById<IRAppImageView>(R.id.loaderImage)
                    )
                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingViewBookDetails).visibility =
                        VISIBLE

                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingViewBookDetails).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = GONE

                }
                is IRNetworkResult.Success -> {
                    // Only a 200 reply opens card creation. The book travels through the
                    // SessionManagerHelper singleton rather than as an Intent extra, so it must be
                    // stored before startActivity.
                    if (networkResponse.response.code() == 200) {
                        SessionManagerHelper.getInstance().intentExtraBookObj = networkResponse.response.body() as? BooksItem
                        val context = cardsFragmentSwipe.fragmentRootView.context
                        val intent = Intent(
                            context,
                            CardCreationMainActivity::class.java
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent, null)

                    }
                    // The count line is restored by source: the standalone tab never shows it, and
                    // book mode always does.
                    if(cardsFragmentSwipe.intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)){
                        cardsFragmentSwipe.fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount)
                            .visibility = GONE
                    }else{
                        cardsFragmentSwipe.fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount)
                            .visibility = VISIBLE

                    }
                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingViewBookDetails).visibility =
                        GONE

                    // The loader caption hidden in the Requesting branch is made visible again on
                    // both success and failure.
                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingViewBookDetails).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = VISIBLE

                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = VISIBLE

                }
                is IRNetworkResult.Failure -> {

                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingViewBookDetails).visibility = GONE
                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingViewBookDetails).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = VISIBLE

                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = VISIBLE

                }
            }
        }
    }

    /**
     * Adapter for the list of suggested people shown when the user follows nobody.
     * processProfileResponse fills it.
     */
    private lateinit var profileSearchAdapter: ProfileListAdapter
    private lateinit var commonProfileViewModel: CommonProfileViewModel

    /**
     * True when the last recommended page came back full. It is only written in the recommended
     * handler and only logged in onCardSwiped.
     */
    private var hasNextSetOfRecommendationCards = false

    /**
     * Holds the "title" argument. When it equals FROM_SHARE_SOURCE the screen came from a shared
     * link: the book is fetched on create, the All toggle is selected, the argument's card id wins
     * over the stored one, and the end of the stack shows the next-book layout.
     */
    private var fromShareSource = ""

    private lateinit var cardsDataAdapter: CardsDataRecyclerAdapter
    private lateinit var cardsFliterAdapter: CardsFilterRecyclerAdapter
    private lateinit var bookViewModel: BookViewModel
    lateinit var cardsViewModel: CardsViewModel

    /**
     * The heart scale-in played on a double-tap like. Its listener hides linearLikeButton once it
     * ends.
     */
    private lateinit var animation: Animation

    /**
     * The TimeAnimator raises the ClipDrawable level through onTimerTick, while countTimer runs
     * the three-second countdown. Both are cancelled together in onPause and by the next-book
     * button.
     */
    private lateinit var animator: TimeAnimator
    /**
     * ClipDrawable level for the next tick. showButtonAnimation resets it to 0.
     */
    private var currentLevel: Int = 0
    private var countTimer: CountDownTimer? = null
    private var internalUIUpdatePreferences: SharedPreferences? = null

    /**
     * Tags 0 and 1 for the empty-state button. They must stay distinct because handleCardTagClick
     * compares the button's tag with both.
     */
    private var TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED = 0
    private val TAG_NO_RECOMMENDATION_FILTER_APPLIED = 1

    /**
     * Resource names looked up in res/raw at runtime. Renaming a raw file without updating these
     * names makes getIdentifier return 0.
     */
    private val NO_RECOMMENDATION_IMAGE_RES_NAME = "cards_recommendation_over"
    private val CARDS_OOPS_IMAGE_RES_NAME = "cards_oops_image"
    private val SERVER_DOWN_IMAGE_RES_NAME = "server_down_image"
    private val CARD_ALERT_ICON = "card_alert_icon"

    /**
     * Total number of cards in the current stack. It is -1 from the arguments default until a
     * response sets it, and manager.topPosition == cardsCount is treated as "past the last card".
     */
    var cardsCount = 0

    private lateinit var userPrefsHelper: UserAccountPrefsHelper

    /**
     * Makes the Trending selection request the filter categories only once for the fragment's
     * life.
     */
    private var isCardFilterListApplied = false

    /**
     * True while the countdown is ticking. onPause cancels the animator and timer only when it is
     * set.
     */
    private var isCounterRunning: Boolean = false

    lateinit var fragmentRootView: View
    /**
     * Paging offset sent with recommended-card requests. Every request path here resets it to 0
     * first.
     */
    private var offsetLimit = 0
    /**
     * Evaluated once when the fragment is built from offsetLimit. Later changes to offsetLimit do
     * not update it.
     */
    private var baseOffSetValue = offsetLimit - 2

    /**
     * Mirrors the networkLiveData value. It is true until the first value arrives, so early
     * handlers act as if connected.
     */
    private var isConnected = true
    /**
     * Numeric id of the book in book mode, sent with book-cards and next-book requests and
     * replaced by each book-cards response.
     */
    private var selectedBookId = 0L

    private var shouldRewindCard: Boolean = false

    private var vibrator: Vibrator? = null

    /**
     * Set when a logged-out user picks Following and is sent to log in. The forced switch back to
     * Trending then consumes this flag instead of clearing isLoginFromCardsFragment, so the
     * sign-in observer still sees that login started here.
     */
    private var isTrendingFromFollowing: Boolean = false

    private var userFirstVisit = false
    /**
     * True between a filter apply or clear and its response. While set, closing the filter panel
     * empties the stack and shows the loader with its caption.
     */
    private var isFreshFilterCall = false


    /**
     * Cards unliked locally and not yet sent. Liking a card removes it from this list, and
     * isLikedCard treats presence here as "not liked", whatever the other sources say.
     */
    private var cardActionUnLikeList: MutableList<CardsItem> = mutableListOf()

    /**
     * Cards liked locally and not yet sent. Unliking removes every entry for that card. Both lists
     * are sent as id lists and cleared by saveAllLikesAndMetricsData or the batch check.
     */
    private var cardActionLikeList: MutableList<CardsItem> = mutableListOf()
    /**
     * Counts likes made while logged out. checkCanShowLoginDialog shows the dialog on the tenth
     * and starts again from zero.
     */
    private var counterToShowLoginDialog = 0

    /**
     * The ClipDrawable layer of clLayoutProgress's background. Raising its level reveals more of
     * the layer during the next-book countdown.
     */
    private lateinit var animationDrawable: Drawable

    /**
     * Swipe and share metrics waiting to be sent. They are cleared when a request carries them or
     * when a metrics send returns 200, and stored in preferences when a send fails.
     */
    private val cardListMetrics: MutableList<CardMetrics> = ArrayList()
    /**
     * The order of both spinner arrays is relied on by index: standalone has Trending at 0 and
     * Following at 1. Book preview has the first source at 0, community at 1 and all at 2.
     */
    private var cardsSpinnerArrayStandAlone: ArrayList<String> = ArrayList()
    private var cardsSpinnerArrayBookPreview: ArrayList<String> = ArrayList()

    /**
     * Object id of the current book. It keys the stored last-viewed card, the Following position
     * and the last book-preview toggle.
     */
    private var selectedBookObjId: String = ""

    /**
     * Liked cards from local storage, replaced on every emission of getCardsFromLocal. isLikedCard
     * searches it first.
     */
    private var livedatalikedCardsBooksList: List<BookCardsItem> = ArrayList()

    /**
     * Set when the empty-state button sends the user to discover titles. The next time the
     * standalone tab is shown, recommendations reload from offset 0.
     */
    private var doWeNeedToForceRefreshUI = false

    private var appliedFilterIds: String = ""

    /**
     * True while a like came from the button or a double tap, and reset by any drag. When set,
     * onCardSwiped skips its swipe-up like step, so that like is not recorded twice.
     */
    private var isFromClick = false
    private var cardsFliterList: List<CardsFilterCategoryItem> = ArrayList()
    /**
     * Current stack contents. Indexes match adapter positions and manager.topPosition, so
     * topPosition == cardsList.size means no card is on top.
     */
    var cardsList: List<CardsItem> = emptyList()


    private var intentSource: String = ""
    /**
     * Marks that the Following content is wanted, for example after following someone or choosing
     * Following. onHiddenChanged and the sign-in observer reload Following when it is set.
     */
    private var shouldForceFollowingEndPoint: Boolean = false
    private var silentLoading: Boolean = false
    private var followingUniversalLoading: Boolean = false

    /**
     * Last chosen book-preview source. The spinner listener sends a request only when a new
     * selection differs from this value, so setting it before setSelection stops a second request.
     */
    private var currentSelectedToggleBookPreview: String = ""
    /**
     * The standalone toggle as the spinner's item text, compared against R.string.following and
     * R.string.trending throughout.
     */
    private var currentSelectedToggleRecommendation: String = ""

    /**
     * Summary type and category of the current book, attached to like, unlike and replay analytics
     * events.
     */
    private var bookSummaryType: String = ""
    private var bookCateogryName: String = ""
    lateinit var profileDataPref: profileDataPref

    /**
     * Observers are kept as fields so the same instance is passed to each observe call. The ones
     * that delegate to the companion hand over this fragment explicitly.
     */
    private val updateUserStatsObserver: Observer<Boolean> = Observer { onUserStatsUpdated(this, it) }
    private val recommendedUsersResponseObserver: Observer<IRNetworkResult> = Observer { recommendedUsersResponseObserver(it) }
    private val recommendedCardsResponseObserver: Observer<IRNetworkResult> = Observer { handleRecommendedCardsResponse(this, it) }
    private val bookResponseObserver: Observer<IRNetworkResult> = Observer { handleBookResponse(this, it) }
    private val bookResponseDeatilObserver: Observer<IRNetworkResult> = Observer { handleBookDetailResponse(this, it) }
    private val cardsFilterResponse: Observer<IRNetworkResult> = Observer { handleCardsFilterResult(it) }
    private val bookCardsObserver: Observer<IRNetworkResult> = Observer { handleBookCardsResult(it) }
    /**
     * Forwards every animator frame to onTimerTick. The animator has no end of its own and runs
     * until cancelled.
     */
    private val timerListener: TimeAnimator.TimeListener = TimeAnimator.TimeListener { animation, totalTime, deltaTime -> onTimerTick(animation, totalTime, deltaTime) }
    private val livedataLikedCardObserver: Observer<List<BookCardsItem>> = Observer { livedatalikedCardsBooksList = it }

    /**
     * Handles taps in the suggested-people list shown when the user follows nobody.
     */
    private val profileClickListener = object : ProfileListAdapter.ProfileClickListener {

        override fun searchProfileClickListener(profileData: List<UserProfileResult>, index: Int) {
            // Tapping your own profile opens the main navigation screen, and any other profile
            // opens the third-party profile with both its login id and the full result object.
            if (profileData[index].userprofile.login_id == userPrefsHelper.getLoginId()) {
                context?.let {
                    Intent(it, BottomNavigationActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.startActivity(this, null)
                    }
                }
            } else {
                context?.let {
                    Intent(it, ThirdPartyProfileActivity::class.java).apply {
                        putExtra(AppConstants.LOGIN_ID_INTENT_FLAG, profileData[index].userprofile.login_id)
                        putExtra("profileData", profileData[index])
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.startActivity(this, null)
                    }
                }
            }
        }

        // Sends the follow request and, without waiting for a reply, unlocks the Following button
        // and filter icon that processProfileResponse disabled.
        override fun followClickListener(profile: UserProfileResult, position: Int) {
            if (isConnected) {
                if (userPrefsHelper.getEmailFromAccount().isNotEmpty()) {
                    cardsViewModel.followOtherUser(profile.userprofile.login_id)
                    // Asks for Following content to be reloaded the next time the fragment is
                    // shown.
                    shouldForceFollowingEndPoint = true
                    fragmentRootView.findViewById<RelativeLayout>(R.id.relative_following).setBackgroundResource(R.drawable.free_book_share_bg)
                    fragmentRootView.findViewById<RelativeLayout>(R.id.relative_following).isEnabled = true
                    fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled = true
                    fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).alpha = 1.0f
                    // Adds the follow to the stored stats at once, so
                    // isUserFollowingAndFilterApplied sees at least one follow before the server
                    // refresh. Example: stored follows null becomes 1, and 4 becomes 5.
                    val userStats = userPrefsHelper.getUserStatsDataInPref() ?: Stats()
                    val defaultStats = Stats("", 0L, 0L, 0L)
                    userStats.follows = (userStats.follows ?: 0L) + 1
                    userPrefsHelper.updateUserStatsDataInPrefs(userStats)
                } else {
                    toast(fragmentRootView.context, "Please do login to follow!...")
                }
            } else {
                toast(
                    fragmentRootView.context,
                    resources.getString(R.string.no_internet_taost_message)
                )
            }
        }
    }

    /**
     * Callbacks from CardsDataRecyclerAdapter for taps inside a card.
     */
    private val cardShareClickListener = object : CardShareClickListener {
        override fun onBookTitleClicked(cardItem: CardsItem) {
            AnalyticsUtils.logTitleClickEvent(fragmentRootView.context, cardItem)
            val bookTitle = cardItem.title
            // Cards in the standalone tab come from many books, so the card's own book id is used.
            // Any other source uses the fragment's book, whatever the branch.
            val bookObjectId = if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
                cardItem.bookObjectId
            } else {
                if (intentSource.equals(AppConstants.FROM_BOOK_OVERVIEW)){
                    selectedBookObjId
                }else{
                    selectedBookObjId
                }
            }
            // Only the title and object id are set. The book overview gets them through the
            // SessionManagerHelper singleton, not as Intent extras.
            SessionManagerHelper.getInstance().intentExtraBookObj = BooksItem(title = bookTitle, objectId = bookObjectId)
            context?.let {
                Intent(it, BookOverViewActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.startActivity(this, null)
                }
            }
        }

        override fun onAuthorNameClicked(cardItem: CardsItem) {
            // The author name goes only to analytics. The screen opened next gets no extras.
            AnalyticsUtils.logAuthorClickEvent(fragmentRootView.context, cardItem.authorName)

            context?.let {
                Intent(it, BottomNavigationActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.startActivity(this, null)
                }
            }
        }

        // Shows the debug strip and tints it by recommendation type, ignoring case: popular is
        // green, encoder gray, surprise cyan, and any other value black. The white tint set first
        // is always overwritten.
        override fun onUpdateDebugViewStrip(recommendedType: String) {
            fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList = ColorStateList.valueOf(Color.WHITE)

            if (recommendedType.equals("popular",true)){
                fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList = ColorStateList.valueOf(Color.GREEN)

            }else if (recommendedType.equals("encoder",true)){
                fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList = ColorStateList.valueOf(Color.GRAY)

            }else if (recommendedType.equals("surprise",true)){
                fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList = ColorStateList.valueOf(Color.CYAN)

            }else{
                fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList = ColorStateList.valueOf(Color.BLACK)
            }

        }

        // Compares against the stored login id to choose between the main navigation screen and
        // another user's profile. isFromCardStack tells that screen where it was opened from.
        override fun onProfileClicked(profile: Profile) {
            if (profile.loginId.toLong() == userPrefsHelper.getLoginId()) {
                context?.let {
                    Intent(it, BottomNavigationActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.startActivity(this, null)
                    }
                }
            } else {
                context?.let {
                    Intent(it, ThirdPartyProfileActivity::class.java).apply {
                        putExtra(AppConstants.LOGIN_ID_INTENT_FLAG, profile.loginId)
                        putExtra("isFromCardStack", true)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.startActivity(this, null)
                    }
                }
            }
        }

        // A double tap on a card likes the current top card with the heart animation. The ids
        // passed in are not used, so it always acts on manager.topPosition.
        override fun likedThisCard(cardId: Long, likedPosition: Long) {
            likeACardIconDoubleClick(true)
        }

        // The adapter passes the card id first, and the arguments are reordered here to match
        // isLikedCard's parameter order of book id, then card id.
        override fun isLikedCardValue(cardId: Long, bookId: Long): Boolean {
            return isLikedCard(bookId, cardId)
        }
    }

    /**
     * Built lazily because requireContext() needs the fragment attached, and first use is in
     * initializeCards during onCreateView. initializeCards sets each of these options again, so
     * its values are the ones in effect.
     */
    internal val manager: CardStackLayoutManager by lazy { CardStackLayoutManager(requireContext(), this).apply {
        setStackFrom(StackFrom.Top)
        setVisibleCount(3)
        setTranslationInterval(8.0f)
        setScaleInterval(0.95f)
        setSwipeThreshold(0.3f)
        setMaxDegree(20.0f)
        setDirections(Direction.HORIZONTAL)
        setCanScrollHorizontal(true)
        setCanScrollVertical(true)
        setSwipeableMethod(SwipeableMethod.AutomaticAndManual)
        setOverlayInterpolator(LinearInterpolator())
    } }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    //    Refreshes the cards when locally liked cards were deleted
    private val localLikedDeleteObserver = Observer<Boolean> {
        if (it) {
            // Rebinding every card lets each one show its like state again now that the local
            // liked list has changed.
            cardsDataAdapter.notifyDataSetChanged()
        }
    }

    //    Clears the stored metrics once they were sent, otherwise keeps them for a later retry
    private val metricListResponseObserver = Observer<IRNetworkResult> { result ->
        if (result is IRNetworkResult.Success) {
            // Only a 200 reply empties the in-memory metrics and the stored copy. Any other code,
            // or a failure, writes the current list to preferences instead.
            if (result.response.code() == 200) {
                cardListMetrics.clear()
                userPrefsHelper.clearMetricsActivityData()
            } else {
                userPrefsHelper.updateMetricsActivityPref(cardListMetrics)
            }
        } else if (result is IRNetworkResult.Failure) {
            userPrefsHelper.updateMetricsActivityPref(cardListMetrics)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Every later step reads fragmentRootView, so the view is inflated first. The view models
        // are created before the arguments block, because a shared-link open calls cardsViewModel
        // there.
        fragmentRootView = inflater.inflate(R.layout.cards_fragment_swipe_view, container, false)
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentRootView.context)
        profileSearchAdapter = ProfileListAdapter(ArrayList(), profileClickListener)

//        Entry and Exit animation for Like button with Heart Symbol
        animation = AnimationUtils.loadAnimation(fragmentRootView.context, R.anim.scale_in_heart_like)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                fragmentRootView.findViewById<LinearLayout>(R.id.linearLikeButton).visibility = View.GONE
            }
        })

//        Config RecyclerView Adapter for Show BookCards
        initializeCards()
//        Progress Showing Layer Drawable to get Level
        val layer1 = fragmentRootView.findViewById<View>(R.id.clLayoutProgress).background
//        Layer Clip Drawable
        animationDrawable = (layer1 as LayerDrawable).findDrawableByLayerId(R.id.clip_drawable) as ClipDrawable
//        Set Filter Icon as per Theme UI
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled = false
        if (ThemeHelper.isDarkMode(requireContext())) {
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon)
                .setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorWhite))
        } else {
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon)
                .setColorFilter(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
        }

        animator = TimeAnimator()
        animator.setTimeListener(timerListener)

        // ViewModelProvider(this) scopes the three view models to this fragment, so they outlive
        // view recreation and keep their LiveData values.
        bookViewModel = ViewModelProvider(this).get(BookViewModel::class.java)
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)
        commonProfileViewModel = ViewModelProvider(this).get(CommonProfileViewModel::class.java)

//        Read the screen arguments
        if (arguments != null) {
            // newInstance always sets arguments, so this block runs with defaults when keys are
            // missing: cards_count -1, ids 0 and strings "".
            cardsCount = requireArguments().getInt("cards_count", -1)
            selectedBookId = requireArguments().getLong("selected_book_id")
            selectedBookObjId = requireArguments().getString("object_id") ?: ""
            lastViewedCardId =
                requireArguments().getLong("last_viewed_card_id")
            bookSummaryType = requireArguments().getString("summary") ?: ""
            bookCateogryName = requireArguments().getString("category") ?: ""
            intentSource = requireArguments().getString("extra_source") ?: ""
            fromShareSource = requireArguments().getString("title") ?: ""
            // For a shared-link open, the book is fetched so handleBookResponse can fill in the
            // summary type and category used in analytics.
            if(fromShareSource.isNotEmpty()){
                if(fromShareSource == GAConstants.Property.FROM_SHARE_SOURCE){
                    cardsViewModel.getBookContentsData(selectedBookObjId)
                }
            }

        }

//        Update Views based on the source from where it opened
        updateViewsBasedonIntentSource()
//        Config Clicks Listeners of all the buttons, layouts inside this fragment
        setClickListeners()

//        Observer objects are attached here
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, networkObserver)
        cardsViewModel.cardsFilterCategoryResponse.observe(viewLifecycleOwner, cardsFilterResponse)
        cardsViewModel.bookCardsResponse.observe(viewLifecycleOwner, bookCardsObserver)
        cardsViewModel.likedCardsResponse.observe(viewLifecycleOwner, likedCardsObserver)
        cardsViewModel.selectedBookResponse.observe(viewLifecycleOwner, bookResponseObserver)
        bookViewModel.selectedBookResponse.observe(viewLifecycleOwner, bookResponseDeatilObserver)
        cardsViewModel.recommendedCardsResponse.observe(viewLifecycleOwner, recommendedCardsResponseObserver)
        cardsViewModel.getCardsFromLocal().observe(viewLifecycleOwner, livedataLikedCardObserver)
        SessionManagerHelper.getInstance().localLikedDeleteData.observe(viewLifecycleOwner, localLikedDeleteObserver)
        cardsViewModel.metricsListResponseData.observe(viewLifecycleOwner, metricListResponseObserver)
        cardsViewModel.recommendedUsersData.observe(viewLifecycleOwner, recommendedUsersResponseObserver)
        SessionManagerHelper.getInstance().updateUserStats.observe(viewLifecycleOwner, updateUserStatsObserver)
        commonProfileViewModel.userProfileResponse.observe(viewLifecycleOwner, userProfileObserver)
        SessionManagerHelper.getInstance().signInFromCardsFollowing
            .observe(viewLifecycleOwner, signInFromCardsFollowing)
        SessionManagerHelper.getInstance().signInFromCardsSwipeLike
            .observe(viewLifecycleOwner, signInFromCardsSwipeLike)

//        ***************Update User Profile Data from UserAcoount For Like Comment Button Iage Set*********
        val profileDataFromPref = userPrefsHelper.profileDataInPref
        val accountFromPref = userPrefsHelper.userAccount
        profileDataPref = profileDataFromPref ?: profileDataPref()
        if (userPrefsHelper.emailFromAccount != "") {
            // The is check also rejects null, so without a cached profile the code falls through
            // to the account check.
            if (profileDataFromPref is profileDataPref) {
                if (AppUtils.isNull(profileDataFromPref.profile_picture).isNotEmpty()) {
                    GlideApp.with(fragmentRootView.context)
                        .load(profileDataFromPref.profile_picture)
                        .placeholder(R.drawable.bg_with_dummyprofile)
                        .into(fragmentRootView.findViewById<CircleImageView>(R.id.dismissCardBtn))

//                    *************Profile Image for the create card view***************
                    GlideApp.with(fragmentRootView.context)
                        .load(profileDataFromPref.profile_picture)
                        .placeholder(R.drawable.bg_with_dummyprofile)
                        .into(fragmentRootView.findViewById<CircleImageView>(R.id.userCreateCardProfile))
                }
            } else if (accountFromPref is UserAccount) {
                // An account with no cached profile fetches one, and userProfileObserver then
                // stores it and loads the pictures.
                commonProfileViewModel.getUserProfileData()
            }
        }
        return fragmentRootView
    }

    /**
     * Called only when a fragment transaction shows or hides this fragment, not when it is first
     * created.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {

            AnalyticsUtils.logScreenViewEvent(fragmentRootView.context, "Standalone Card Screen Opened")

            // In the standalone tab, a pending Following request is settled here. A logged-in user
            // with stats reloads Following, one without stats fetches the profile when connected,
            // and a logged-out user is switched back to Trending.
            if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                val event = AnalyticsEvent()
                event.eventName = AnalyticsDispatcher.SCREEN_VIEW
                event.addEventProperty(AnalyticsDispatcher.SCREEN_NAME, "Card Standalone")
                event.addEventProperty(
                    AnalyticsDispatcher.SCREEN_CLASS, CardsFragmentSwipe::class.java.simpleName
                )

                AnalyticsUtils.logFragmentEvents(fragmentRootView.context, event)

                if (shouldForceFollowingEndPoint) {
                    if (userPrefsHelper.emailFromAccount.isNotEmpty()) {
                        if (userPrefsHelper.userStatsDataInPref != null) {
                            followingUniversalLoading = false
                            isUserFollowingAndFilterApplied()
                        } else if (isConnected) {
                            commonProfileViewModel.getUserProfileData()
                        }
                    } else {
                        fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(0)
                        currentSelectedToggleRecommendation = getString(R.string.trending)
                        updatedCardFilterScreen(false)
                        shouldForceFollowingEndPoint = false
                    }
                }
            }

            // Set after the user went to discover titles. The reload starts from offset 0, clears
            // the filter ids and puts the stack back at the first card.
            if ((intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) && doWeNeedToForceRefreshUI) {
                offsetLimit = 0
                appliedFilterIds = ""
                manager.topPosition = 0

                // Passing true hands the pending likes, unlikes and metrics to this request and
                // empties the in-memory lists.
                val data = saveAllLikesAndMetricsData(true)
                cardsViewModel.getRecommendedCards(
                    offsetLimit,
                    AppConstants.RECOMMENDED_CARDS_LIMIT,
                    data.cardMetricList,
                    data.cardActionLikeList,
                    data.cardActionUnLikeList
                )
                doWeNeedToForceRefreshUI = false
            }

            // Setting this flag on every show makes onUserStatsUpdated fetch the profile again
            // when connected.
            SessionManagerHelper.getInstance().updateUserStats.value = true

        } else {
            // When hidden, pending likes go to the save worker and metrics are sent, the same as
            // in onPause.
            if (isConnected) {
                saveAllLikesAndMetricsData(false)
            }
        }
        // Reread on every change, so a login or profile update made elsewhere shows in the
        // avatars.
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentRootView.context)
        profileDataPref =  userPrefsHelper.profileDataInPref ?: profileDataPref()
        setUserDataToView(profileDataPref)
    }

    /**
     * A non-empty picture URL goes into both avatar views. Otherwise the placeholder drawable is
     * loaded into userCreateCardProfile.
     */
    private fun setUserDataToView(profileUserData: profileDataPref) {
        if (AppUtils.isNull(profileUserData.profile_picture).isNotEmpty()) {
            GlideApp.with(fragmentRootView.context)
                .load(profileUserData.profile_picture)
                .placeholder(R.drawable.bg_with_dummyprofile)
                .into(fragmentRootView.findViewById<CircleImageView>(R.id.dismissCardBtn))
            GlideApp.with(fragmentRootView.context)
                .load(profileUserData.profile_picture)
                .placeholder(R.drawable.bg_with_dummyprofile)
                .into(fragmentRootView.findViewById<CircleImageView>(R.id.userCreateCardProfile))

        } else {
            GlideApp.with(fragmentRootView.context)
                .load(R.drawable.bg_with_dummyprofile)
                .placeholder(R.drawable.bg_with_dummyprofile)
                .into(fragmentRootView.findViewById<CircleImageView>(R.id.userCreateCardProfile))
            GlideApp.with(fragmentRootView.context)
                .load(R.drawable.bg_with_dummyprofile)
                .placeholder(R.drawable.bg_with_dummyprofile)
                .into(fragmentRootView.findViewById<CircleImageView>(R.id.userCreateCardProfile))
        }
    }

    /**
     * Runs after a login that started from the Following toggle. In the standalone tab, selecting
     * position 1 runs the spinner's Following branch. Without a login it opens the login screen
     * again.
     */
    private fun checkForFollowingCards() {
        if ((shouldForceFollowingEndPoint && (userPrefsHelper.emailFromAccount.isNotEmpty()))) {
            if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                if (shouldForceFollowingEndPoint && (UserAccountPrefsHelper.getInstance(
                        fragmentRootView.context
                    ).emailFromAccount.isNotEmpty())
                ) {
                    followingUniversalLoading = false
                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                        .setSelection(1)
                }
            }

        } else {
            openLoginScreen()
        }
    }


    override fun onResume() {
        super.onResume()

        // Returning to the screen drops the next-book layout. onPause has already cancelled its
        // countdown, so the automatic advance will not fire.
        if (view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility == View.VISIBLE) {
            view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility = View.GONE
        }


    }

    /**
     * Logged in, the pending like and unlike lists become id lists and are cleared. With true, the
     * metrics also move into the result for the caller to send. With false, ids go to the save
     * worker and metrics are sent here. Logged out, the like lists are left as they are, metrics
     * are sent, and an empty SaveLikesModel comes back whatever the argument.
     */
    fun saveAllLikesAndMetricsData(requestForDataObject: Boolean): SaveLikesModel {

        val loggedInOrNot =
            UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount
        if (loggedInOrNot.isNotEmpty()) {

            // Example: likes on cards 5 and 9, an unlike on 7 and three metrics, called with true.
            // The result holds [5, 9], [7] and the three metrics, and all three in-memory lists
            // are empty afterwards.
            val cardActionLikeListModified: ArrayList<Long> = ArrayList()
            val cardActionUnLikeListModified: ArrayList<Long> = ArrayList()

            for (i in cardActionLikeList) {
                cardActionLikeListModified.add(i.bookCardId)
            }
            for (i in cardActionUnLikeList) {
                cardActionUnLikeListModified.add(i.bookCardId)
            }

            cardActionLikeList.clear()
            cardActionUnLikeList.clear()

            if (requestForDataObject) {
                val cardMetricListModified: MutableList<CardMetrics> = mutableListOf()
                for (e in cardListMetrics.iterator()) {
                    cardMetricListModified.add(e)
                }
                // The metrics are copied before clearing, because the caller sends the returned
                // list with its request.
                cardListMetrics.clear()
                return SaveLikesModel(
                    cardActionLikeListModified,
                    cardActionUnLikeListModified,
                    cardMetricListModified
                )

            } else {
                // The worker is started only when there is something to save. Metrics go through
                // saveCardMetrics either way.
                if (cardActionLikeListModified.isNotEmpty() || cardActionUnLikeListModified.isNotEmpty()) {
                    cardsViewModel.requestSaveCardsWorker(
                        cardActionLikeListModified, cardActionUnLikeListModified
                    )
                }
                saveCardMetrics()
                return SaveLikesModel()

            }


        } else {
            saveCardMetrics()
            return SaveLikesModel()

        }

    }

    /**
     * Sends the live list without copying or clearing it. metricListResponseObserver clears it on
     * a 200 reply.
     */
    fun saveCardMetrics() {
        if (cardListMetrics.isNotEmpty()) {
            cardsViewModel.saveCardRecommendationMetric(cardListMetrics)
        }
    }

    /**
     * Flushes pending likes and metrics while connected. A running countdown is stopped so it
     * cannot go on to the next book while the screen is away.
     */
    override fun onPause() {
        super.onPause()
        if (isConnected) {
            saveAllLikesAndMetricsData(false)
        }
        if (isCounterRunning) {
            animator.cancel()
            countTimer?.cancel()
        }
    }

    /**
     * Standalone shows the title and filter icon and hides the counter and close icon. Book mode
     * does the reverse.
     */
    private fun updateViewsBasedonIntentSource() {
        if ((intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
            fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.GONE
            fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon).visibility = View.GONE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).visibility = View.VISIBLE


            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).also {
                val adapter =
                    ArrayAdapter(
                        fragmentRootView.context,
                        R.layout.spinner_text,
                        cardsSpinnerArrayBookPreview
                    )

                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter =
                    adapter
                it.adapter = adapter
            }

        } else
        {
            fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText).visibility = View.GONE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).visibility = View.GONE

            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).also {
                val adapter = ArrayAdapter(fragmentRootView.context, R.layout.spinner_text, cardsSpinnerArrayStandAlone)
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter = adapter
                it.adapter = adapter
            }

        }
    }

    /**
     * true opens the filter panel over the stack. false closes it and either shows the stack again
     * or, during a fresh filter call, clears the cards and shows the loader. Nothing happens while
     * offline.
     */
    private fun updatedCardFilterScreen(isFilterApplied: Boolean) {
        if (isConnected) {
            if (isFilterApplied) {
                cardsFliterAdapter.notifyDataSetChanged()
                fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                fragmentRootView.findViewById<LinearLayout>(R.id.cards_filter_view).visibility = View.VISIBLE

                //Setting Light Theme and Dark on Cards Filters
                if (ThemeHelper.isDarkMode(requireContext())) {
                    // GradientDrawable cornerRadii takes x and y pairs for the top-left,
                    // top-right, bottom-right and bottom-left corners, so 30, 30 followed by zeros
                    // rounds only the top-left corner.
                    val gradientDrawable = GradientDrawable()
                    gradientDrawable.shape = GradientDrawable.RECTANGLE
                    gradientDrawable.setColor(ContextCompat.getColor(requireContext(), R.color.darkfree_card_daily_bg))
                    gradientDrawable.cornerRadii = floatArrayOf(
                        30.0f, 30.0f,
                        0.0f, 0.0f,
                        0.0f, 0.0f,
                        0.0f, 0.0f
                    )
                    fragmentRootView.findViewById<LinearLayout>(R.id.card_filter_bg).background = gradientDrawable
                    fragmentRootView.findViewById<AppCompatTextView>(R.id.cards_filter_title).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
                    fragmentRootView.findViewById<SearchView>(R.id.searchInFilter).setBackgroundResource(R.drawable.rounded_rectangle_with_border_light)

                } else {
                    val gradientDrawable = GradientDrawable()
                    gradientDrawable.shape = GradientDrawable.RECTANGLE
                    gradientDrawable.setColor(ContextCompat.getColor(requireContext(), R.color.free_card_daily_bg))
                    gradientDrawable.cornerRadii = floatArrayOf(
                        30.0f, 30.0f,
                        0.0f, 0.0f,
                        0.0f, 0.0f,
                        0.0f, 0.0f
                    )
                    fragmentRootView.findViewById<LinearLayout>(R.id.card_filter_bg).background = gradientDrawable
                    fragmentRootView.findViewById<AppCompatTextView>(R.id.cards_filter_title).setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
                    fragmentRootView.findViewById<SearchView>(R.id.searchInFilter).setBackgroundResource(R.drawable.rounded_rectangle_with_border_light)
                }
                //Setting Enable and Disable View
                val isFilterApplied = cardsFliterList.any { it.status == 1 }
                filterCategoriesStates(isFilterApplied)
                // Clears any earlier search so the panel opens with the full category list.
                fragmentRootView.findViewById<SearchView>(R.id.searchInFilter).setQuery("",false)
            } else {
                if (isFreshFilterCall) {
                    // Emptying the list and the adapter keeps the old cards from showing through
                    // while the filtered request loads.
                    cardsList = emptyList()
                    cardsDataAdapter.updateCardsData(cardsList)
                    fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.cards_filter_view).visibility = View.GONE
                    fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility = View.VISIBLE

                    AppUtils.updateLoaderImage(fragmentRootView.context, view!!.findViewById<View>(R.id.cardsLoadingView).findViewById<IRAppImageView>(R.id.loaderImage))
                    fragmentRootView.findViewById<View>(R.id.cardsLoadingView).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.VISIBLE

                } else {
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                    fragmentRootView.findViewById<LinearLayout>(R.id.cards_filter_view).visibility = View.GONE
                }
            }
        }
    }

    /**
     * reviewTextMessage fills the empty-state text, buttonText the button label, and
     * applyFilterIndex becomes the button tag that handleCardTagClick reads. With
     * isFollowingTabData set, the suggested-people screen is shown instead and its data is
     * requested.
     */
    private fun setNoRecommendationCardData(
        applyFilterIndex: Int,
        reviewTextMessage: String,
        buttonText: String,
        isFollowingTabData: Boolean
    ) {
        if (isFollowingTabData) {
            fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility = View.GONE
            fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled = false
            cardsViewModel.getRecommendationUsers()
        } else {
            val raw =
                context?.resources?.getIdentifier(NO_RECOMMENDATION_IMAGE_RES_NAME, "raw", context?.packageName) ?: 0

            fragmentRootView.findViewById<AppCompatTextView>(R.id.noRecommendationText).text = reviewTextMessage
            fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton).text = buttonText
            fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton).tag = applyFilterIndex
            fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility = View.VISIBLE
            fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout).visibility = View.GONE
            fragmentRootView.findViewById<IRAppImageView>(R.id.noRecommendationImage).loadSvgImage(raw,raw)
        }
    }

    private fun setClickListeners() {
        fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText)
            .setOnTouchListener { v, event -> false }
        fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_apply)
            .setOnClickListener {
                applyFilterClick()
            }
        fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear)
            .setOnClickListener {
                clearFilterClick()
            }
        fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton)
            .setOnClickListener {
                handleCardTagClick(it)
            }
        fragmentRootView.findViewById<AppCompatTextView>(R.id.cards_filter_close)
            .setOnClickListener {
                closeFilterClick()
            }
        fragmentRootView.findViewById<SearchView>(R.id.searchInFilter).setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(s: String?): Boolean {
                    // The filter adapter exists only after the first filter-category response, so
                    // typing before that does nothing.
                    if (::cardsFliterAdapter.isInitialized) {
                        cardsFliterAdapter.filter.filter(s)
                    }
                    // Returning false leaves SearchView's default handling in place for both
                    // events.
                    return false
                }

                override fun onQueryTextChange(s: String?): Boolean {
                    if (::cardsFliterAdapter.isInitialized) {
                        cardsFliterAdapter.filter.filter(s)
                    }
                    return false
                }
            }
        )
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).setOnClickListener {
            openFilterClick()
        }
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon)
            .setOnClickListener(onBackClick)
        // Brings back the previously swiped card, sliding it in from the bottom. Nothing happens
        // unless a card is on top, that is unless topPosition is below the list size.
        fragmentRootView.findViewById<AppCompatImageView>(R.id.reloadButtonCircle).setSingleOnClickListener {
            val initSetting = RewindAnimationSetting.Builder()
                .setDirection(Direction.Bottom)
                .setDuration(Duration.Normal.duration)
                .setInterpolator(DecelerateInterpolator())
                .build()
            if (cardsList.size > manager.topPosition) {
                manager.setRewindAnimationSetting(initSetting)
                // rewind() animates, so topPosition still points at the card that was on top when
                // the click arrived. The analytics event and the stored card below use that
                // position.
                fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).rewind()
                // analytics event
                AnalyticsUtils.logCardReplayEvent(
                    fragmentRootView.context,
                    cardsList[manager.topPosition],
                    bookCateogryName,
                    bookSummaryType,
                    manager.topPosition,
                    cardsList.size
                )
            } else {
                return@setSingleOnClickListener
            }
            if (selectedBookObjId.isNotEmpty()) {
                var currentTopPosition = manager.topPosition
                // When topPosition equals cardsCount it is stepped back one so the index stays
                // inside the list. Example: with 10 cards and top 10, card 9 is stored.
                if (manager.topPosition == cardsCount) {
                    currentTopPosition--
                }
                userPrefsHelper.updateLastViewedCardId(
                    selectedBookObjId,
                    cardsList[currentTopPosition].bookCardId
                )
            }
        }
        fragmentRootView.findViewById<LinearLayout>(R.id.likeButton).setSingleOnClickListener {
            val imageDrawable =
                fragmentRootView.findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.likeButtonImageView).drawable.constantState
            // The current icon tells the state: the unlike heart means the card is not liked yet,
            // so the tap likes it. Any other icon means the tap removes the like.
            if (imageDrawable == fragmentRootView.context.resources.getDrawable(R.drawable.heart_comments_unlike).constantState) {
                HapticFeedbackUtil.vibrate(requireContext(), 132)

                // perform like
                likeACardIconDoubleClick(false)
            } else {
                HapticFeedbackUtil.vibrate(requireContext(), 133)

                // remove like
                dislikeACard()
            }
        }
        // Stops the countdown and asks for the next book with the current preview toggle. The
        // countdown's onFinish also triggers this through callOnClick.
        fragmentRootView.findViewById<AppCompatButton>(R.id.nextBookProgressBtn)
            .setSingleOnClickListener {
                if (animator.isRunning) {
                    animator.cancel()
                }
                isCounterRunning = false
                countTimer?.cancel()

                cardsViewModel.getNextBookCardsData(
                    selectedBookId,
                    currentSelectedToggleBookPreview
                )
            }
        fragmentRootView.findViewById<LinearLayout>(R.id.cardShare).setSingleOnClickListener {
            // No share when no card is on top, which is when topPosition equals the list size.
            if (manager.topPosition == cardsList.size) {
                return@setSingleOnClickListener
            }
            val cardItem = cardsList[manager.topPosition]
            AnalyticsUtils.logCardShareEvent(
                fragmentRootView.context,
                false,
                cardItem,
                "",
                cardsCount
            )
            //AppCompatActivity, bookId, bookObjectId, bookTitle, cardContent, bokCardId
            val shareObj: BranchInternalObject
            if (intentSource.equals(
                    AppConstants.FROM_NAVIGATION_STANDALONE_TAB
                )
            ) {
                // In the standalone tab a share adds a metric in the same form as a swipe metric,
                // with 3 as the action value and the time the card has been visible.
                val timeSpent = System.currentTimeMillis() - cardItem.startTimeMiles
                val visibleTimeStamp = AppUtils.metricVisibleTimeStamp(cardItem.startTimeMiles)
                val cardMetrics = CardMetrics(
                    cardItem.recommendedModel, visibleTimeStamp, 3,
                    timeSpent, cardItem.bookCardId, cardItem.slotID
                )
                cardListMetrics.add(cardMetrics)
                // The host activity is cast according to the source, so opening this fragment from
                // any other activity throws ClassCastException here.
                shareObj = ShareUtils.shareCard(
                    (activity as BottomNavigationActivity),
                    cardItem.bookId,
                    cardItem.bookObjectId,
                    cardItem.title,
                    cardItem.content, cardItem.bookCardId
                )
            } else {
                shareObj = ShareUtils.shareCard(
                    (activity as BookCardsViewActivity),
                    cardItem.bookId,
                    selectedBookObjId,
                    cardItem.title,
                    cardItem.content, cardItem.bookCardId
                )
            }
            // From Android 11 a short link is built and sent through the system chooser. Older
            // versions use Branch's own share sheet. Both paths then update the share count on the
            // server and on the card.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                shareObj.buo.generateShortUrl(
                    fragmentRootView.context,
                    shareObj.linkProperties
                ) { url, error ->
                    if (error == null) {
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        shareIntent.type = "text/plain"
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                        val receiver = Intent(
                            fragmentRootView.context,
                            AppSelectedReceiver::class.java
                        )
                        // From API 31 a PendingIntent must declare whether it is mutable, so
                        // FLAG_MUTABLE is passed, so the chooser can fill in the chosen component.
                        // Request code 0 with the same receiver Intent means every share resolves
                        // to one shared PendingIntent.
                        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            PendingIntent.getBroadcast(
                                fragmentRootView.context,
                                0,
                                receiver,
                                PendingIntent.FLAG_MUTABLE
                            )
                        } else {
                            PendingIntent.getBroadcast(
                                fragmentRootView.context,
                                0,
                                receiver,
                                PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        }
                        startActivity(
                            Intent.createChooser(
                                shareIntent,
                                "Share via",
                                pendingIntent.intentSender
                            )
                        )
                        // Marks the share with Branch as soon as the chooser is launched. The
                        // receiver's chosen package, read from SessionManagerHelper, goes into the
                        // analytics event.
                        Branch.getInstance().userCompletedAction("Share Completed")

                        AnalyticsUtils.logCardShareEvent(
                            fragmentRootView.context,
                            true,
                            cardItem,
                            SessionManagerHelper.getInstance().selectedPkgName,
                            cardsCount
                        )
                        cardsViewModel.updateCardShareToServer(cardItem.bookCardId)

                        // increase the number of shares
                        cardsList?.get(manager.topPosition)?.let {
                            cardsList?.get(manager.topPosition)?.sharesCount =
                                it.sharesCount + 1
                        }
                        // update the UI
                        checkCardLikeShareCount(manager.topPosition)
                    } else {
                        // If building the link fails, nothing is shared and the counts stay the
                        // same.
                        Timber.e("Error while generating shorten url...." + error.message)
                    }
                }
            } else {
                shareObj.buo.showShareSheet(
                    activity as AppCompatActivity,
                    shareObj.linkProperties,
                    ShareUtils.getShareSheetForBranch(
                        fragmentRootView.context,
                        cardItem.content,
                    ),
                    object : Branch.BranchLinkShareListener {
                        override fun onShareLinkDialogLaunched() {
                        }

                        override fun onShareLinkDialogDismissed() {
                        }

                        override fun onLinkShareResponse(
                            sharedLink: String?,
                            sharedApp: String?,
                            error: BranchError?
                        ) {
                            // Counts and reports the share only when Branch reports no error.
                            if (error == null) {

                                /**
                                 * now updating the shares count on the model and notifying over the server too
                                 */
                                Branch.getInstance().userCompletedAction("Share Completed")

                                AnalyticsUtils.logCardShareEvent(
                                    fragmentRootView.context,
                                    true,
                                    cardItem,
                                    SessionManagerHelper.getInstance().selectedPkgName,
                                    cardsCount
                                )
                                cardsViewModel.updateCardShareToServer(cardItem.bookCardId)

                                // increase the number of shares
                                cardsList?.get(manager.topPosition)?.let {
                                    cardsList?.get(manager.topPosition)?.sharesCount =
                                        it.sharesCount + 1
                                }

                                // update the UI
                                checkCardLikeShareCount(manager.topPosition)
                            }
                        }

                        override fun onChannelSelected(channelName: String?) {
                        }
                    }
                )
            }

        }
        // The Following button on the suggested-people screen loads Following content through
        // onFilterApplyClick.
        fragmentRootView.findViewById<RelativeLayout>(R.id.relative_following)
            .setOnClickListener(onFilterApplyClick)
        fragmentRootView.findViewById<LinearLayout>(R.id.linearCardCreate).setOnClickListener(onCreateCardClick)
        fragmentRootView.findViewById<LinearLayout>(R.id.bottomActionsLayout)
            .setSingleOnClickListener {
                /**
                 * user has to login, before start commenting.
                 */
                val userAccountPrefsHelper = userPrefsHelper
                // Commenting needs a login. Logged-out users are sent to the login screen.
                if (userAccountPrefsHelper.emailFromAccount.isNotEmpty()) {
                    // With no card on top there is no card to comment on.
                    if (manager.topPosition >= cardsList.size) return@setSingleOnClickListener
                    // Observing again with the same owner and observer is ignored by LiveData, so
                    // repeated taps do not add listeners. The observer writes the new count back
                    // to the top card.
                    SessionManagerHelper.getInstance().cardsCommentsCountMutableData.observe(
                        viewLifecycleOwner,
                        cardsCommentCountObserver
                    )
                    context?.let { ctx ->
                        // The comment screen reads the card on top and its id under "last_viewed_card_id".
                        val intent = Intent(ctx, CommentsActivity::class.java).apply {
                            LastViewedCardIntentInit(this@CardsFragmentSwipe)(this)
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ctx.startActivity(intent, null)
                    }
                } else {
                    openLoginScreen()
                }
            }
    }

    //DEBUG
    private fun handleDebugTouch(me: MotionEvent): Boolean {
        // Counts finger-up events only and always consumes the touch. In book-overview mode, or
        // once the debug view is on, taps are ignored.
        if (me.actionMasked == MotionEvent.ACTION_UP) {
            if (intentSource.equals(AppConstants.FROM_BOOK_OVERVIEW)) {
                return true
            }
            val app = fragmentRootView.context.applicationContext as OblatiaApp
            if (app.debugView) return true
            val currentTimeStamp = System.currentTimeMillis()
            // Five quick taps in a row switch on the debug view
            if (lastDebugTimeStamp != -1L && currentTimeStamp - lastDebugTimeStamp > MULTI_TAP_INTERVAL) {
                lastDebugTimeStamp = -1L
                debugCounter = 0
            } else {
                debugCounter++
                if (debugCounter == 5) {
                    app.debugView = true
                    cardsDataAdapter.notifyItemChanged(manager.topPosition)
                    fragmentRootView.findViewById<CardStackView>(R.id.cardStackView)
                        .smoothScrollToPosition(manager.topPosition)
                }
            }
            lastDebugTimeStamp = currentTimeStamp
        }
        return true
    }


    /**
     * Sends a request only when the adapter reports a changed selection. Otherwise it just closes
     * the panel. The request sent depends on login state, whether any category is selected, and
     * the current toggle.
     */
    private fun applyFilterClick() {
        val selection = CardsHelper.processFilterResponseAndGetFilterIds(cardsFliterList)
        AnalyticsUtils.logFilterCategorySelectEvent(fragmentRootView.context, selection)
        var needToUpdate = false
        if (cardsFliterAdapter.isFilterChanged()) {
            needToUpdate = true
            appliedFilterIds = selection
            offsetLimit = 0
            isFreshFilterCall = true

            val account = UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                .getEmailFromAccount()
            if (account.isNotEmpty()) {
                //Logged in account
                val saveLikesModel = saveAllLikesAndMetricsData(
                    !(selection.isNotEmpty() && currentSelectedToggleRecommendation.equals(getString(R.string.following)))
                )
                // An empty selection means all categories were cleared. The clear call is told
                // whether Trending is active.
                if (selection.isEmpty()) {
                    cardsViewModel.serverFilterClearCall(
                        offsetLimit,
                        AppConstants.RECOMMENDED_CARDS_LIMIT,
                        saveLikesModel,
                        (currentSelectedToggleRecommendation == getString(R.string.trending))
                    )
                } else {
                    if (currentSelectedToggleRecommendation.equals(getString(R.string.following))) {

                        //Here we are using followed inherent filter
                        val selectionBasedOnCategoryFollowed =
                            CardsHelper.processFilterResponseAndGetFilterIds(cardsFliterList)
                        AnalyticsUtils.logFilterCategorySelectEvent(
                            fragmentRootView.context,
                            selectionBasedOnCategoryFollowed
                        )
                        cardsViewModel.serverWithFilterFollowingContent(selectionBasedOnCategoryFollowed)
                    } else {
                        cardsViewModel.serverFilterApplyCall(
                            offsetLimit,
                            AppConstants.RECOMMENDED_CARDS_LIMIT,
                            selection,
                            saveLikesModel
                        )
                    }
                }
            } else {
                val saveLikesModel = saveAllLikesAndMetricsData(true)
                if (selection.isEmpty()) {
                    cardsViewModel.getRecommendedCards(
                        offsetLimit,
                        AppConstants.RECOMMENDED_CARDS_LIMIT,
                        saveLikesModel.cardMetricList,
                        saveLikesModel.cardActionLikeList,
                        saveLikesModel.cardActionUnLikeList
                    )
                } else {
                    cardsViewModel.getRecommendedCardsWithFilters(
                        offsetLimit,
                        AppConstants.RECOMMENDED_CARDS_LIMIT,
                        selection,
                        saveLikesModel.cardMetricList,
                        saveLikesModel.cardActionLikeList,
                        saveLikesModel.cardActionUnLikeList
                    )
                }
            }
            val app =
                (fragmentRootView.context.applicationContext as OblatiaApp)
            // Setting filterStatus makes handleCardsFilterResult keep category statuses instead of
            // resetting them to 0.
            app.filterStatus = true
            anyFilterAppiled = if (app.filterStatus) {
                cardsFliterList.any { it.status == 1 }
            } else {
                false
            }

        }
        HapticFeedbackUtil.vibrate(requireContext(), 130L)
        //update UI
        updatedCardFilterScreen(false)
        if (needToUpdate){
            // Posting Requesting straight to the LiveData runs the recommended handler's loading
            // branch at once, which also hides the spinner row.
            cardsViewModel.recommendedCardsResponse.value= IRNetworkResult.Requesting
        }

    }

    /**
     * Unlike applying, clearing always sends a reload, even when nothing was selected. Logged-out
     * users get plain recommendations.
     */
    private fun clearFilterClick() {
        cardsFliterAdapter.clearFilter()
        appliedFilterIds = ""
        anyFilterAppiled = false
        offsetLimit = 0
        isFreshFilterCall = true
        val saveLikesModel = saveAllLikesAndMetricsData(true)
        val account = UserAccountPrefsHelper.getInstance(fragmentRootView.context)
            .getEmailFromAccount()
        if (account.isNotEmpty()){
            cardsViewModel.serverFilterClearCall(
                offsetLimit,
                AppConstants.RECOMMENDED_CARDS_LIMIT,
                saveLikesModel,
                (currentSelectedToggleRecommendation == getString(R.string.trending))
            )
        }else{
            cardsViewModel.getRecommendedCards(offsetLimit, AppConstants.RECOMMENDED_CARDS_LIMIT, saveLikesModel.cardMetricList, saveLikesModel.cardActionLikeList, saveLikesModel.cardActionUnLikeList)
        }

        val app =
            (fragmentRootView.context.applicationContext as OblatiaApp)
        // Kept true after clearing, so later filter-list responses keep the statuses the cleared
        // adapter now holds.
        app.filterStatus = true

        //update UI
        updatedCardFilterScreen(false)
        cardsViewModel.recommendedCardsResponse.value= IRNetworkResult.Requesting

    }

    private fun handleCardTagClick(fView: View) {
        val vibrationModeIndex = 131L


        HapticFeedbackUtil.vibrate(requireContext(), vibrationModeIndex)
        // The tag is set by setNoRecommendationCardData. The button only becomes visible after
        // that, so a click always finds a tag.
        val filterTag = fView.tag as Int
        if (filterTag == TAG_NO_RECOMMENDATION_FILTER_APPLIED) {
            updatedCardFilterScreen(true)
        } else if (filterTag == TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED) {
            if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
                val lastButtonText =
                    fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton).text
                // The text comparison picks out the end-of-recommendations state. It sends the
                // user to discover titles and marks the tab for a full reload when shown again.
                if (lastButtonText.equals(getString(R.string.cards_discover_titles))) {
                    val context = fragmentRootView.context
                    val intent =
                        Intent(context, BottomNavigationActivity::class.java)
                            .apply {
                                putExtra(AppConstants.INTENT_SOURCE_KEY, AppConstants.FROM_NO_ACTIVE_CARDS)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                    context.startActivity(intent, null)
                    doWeNeedToForceRefreshUI = true
                } else {
                    // On an empty Following list, the user is moved to Trending. setSelection runs
                    // the spinner's Trending branch, which loads the cards.
                    if (currentSelectedToggleRecommendation.equals(getString(R.string.following))) {
                        // force switch  to Trending Tab
                        currentSelectedToggleRecommendation = getString(R.string.trending)
                        val spinner = fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                        spinner.setSelection(0)
                        saveAllLikesAndMetricsData(false)
                    }
                }
            } else {
                // Book preview flips between the two sources; each spinner position matches the
                // same index in cardsSpinnerArrayBookPreview (0 for oblatia, 1 for community).
                if (currentSelectedToggleBookPreview.equals(getString(R.string.oblatia))) {
                    // The stored toggle changes before setSelection, so the spinner listener sees
                    // no change and does not send a second request. The All toggle has no
                    // alternative here and does nothing.
                    currentSelectedToggleBookPreview = getString(R.string.community)
                    val spinner = fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                    spinner.setSelection(1)
                    cardsViewModel.getBookCardsData(
                        selectedBookId,
                        cardsSpinnerArrayBookPreview[1]
                    )
                } else if (currentSelectedToggleBookPreview.equals(getString(R.string.community))) {
                    //switching visual state
                    currentSelectedToggleBookPreview = getString(R.string.oblatia)
                    val spinner = fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                    spinner.setSelection(0)
                    cardsViewModel.getBookCardsData(
                        selectedBookId,
                        cardsSpinnerArrayBookPreview[0]
                    )
                }
            }
        }

    }

    /**
     * Closing without applying sends no request. The flag is only brought up to date when the
     * adapter reports a change.
     */
    private fun closeFilterClick() {
        if (cardsFliterAdapter.isFilterChanged()) {
            anyFilterAppiled = cardsFliterList.any { it.status == 1 }
        }
        updatedCardFilterScreen(false)

    }

    private fun openFilterClick() {
        AnalyticsUtils.logFilterClickEvent(fragmentRootView.context)
        updatedCardFilterScreen(true)

    }

    private val onBackClick = View.OnClickListener {
        activity?.onBackPressed()
    }

    /**
     * The Following button on the suggested-people screen. It loads Following content, filtered
     * when a filter is active, and hides the suggestion list and the button.
     */
    private val onFilterApplyClick = View.OnClickListener {
        updatedCardFilterScreen(false)

        if (anyFilterAppiled) {
            val list = CardsHelper.processFilterResponseAndGetFilterIds(cardsFliterList)
            AnalyticsUtils.logFilterCategorySelectEvent(
                fragmentRootView.context,
                list
            )
            cardsViewModel.serverWithFilterFollowingContent(list)
            updatedCardFilterScreen(false)
        } else {
            cardsViewModel.serverFollowingContent()
            // Only the unfiltered path posts Requesting to show the loader.
            cardsViewModel.recommendedCardsResponse.value = IRNetworkResult.Requesting
        }

        fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout).findViewById<RecyclerView>(
            R.id.follow_users_recyclerview
        ).visibility = View.GONE
        fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout).findViewById<RelativeLayout>(
            R.id.relative_following
        ).visibility = View.GONE
    }

    /**
     * Needs a network connection and a card on top. It fetches the top card's book, and
     * handleBookDetailResponse opens card creation once the fetch returns 200.
     */
    private val onCreateCardClick = View.OnClickListener {

        if (!isConnected) {
            Toast.makeText(
                fragmentRootView.context,
                resources.getString(R.string.no_internet_taost_message),
                Toast.LENGTH_SHORT
            ).show()
            return@OnClickListener
        }

        if (intentSource == AppConstants.FROM_BOOK_OVERVIEW) {
            AnalyticsUtils.logCreateCardTapped(
                fragmentRootView.context,
                "create card tapped",
                UserAccountPrefsHelper.getInstance(fragmentRootView.context).loginId,
                "BookOverview"
            )
        } else if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
            AnalyticsUtils.logCreateCardTapped(
                fragmentRootView.context,
                "create card tapped",
                UserAccountPrefsHelper.getInstance(fragmentRootView.context).loginId,
                "StandAlone"
            )
        }
        if (manager.topPosition >= cardsList.size) return@OnClickListener
        bookViewModel.getBookContentsData(cardsList[manager.topPosition].bookId.toString())
    }

    /**
     * Removes every pending like for the top card and queues an unlike, then shows the unlike
     * heart and lowers the count by one on screen. Example: 4 likes shown becomes 3.
     */
    private fun dislikeACard() {

        if (manager.topPosition == cardsList.size) return

        isFromClick = true

        AnalyticsUtils.logCardUnLikeEvent(
            fragmentRootView.context,
            true,
            cardsList[manager.topPosition],
            bookCateogryName,
            bookSummaryType,
            manager.topPosition,
            cardsList.size
        )

        val removeCard = cardsList[manager.topPosition]

        val likeIterator = cardActionLikeList.iterator()
        while (likeIterator.hasNext()) {
            if (likeIterator.next().bookCardId == removeCard.bookCardId) {
                likeIterator.remove()
            }
        }

        cardActionUnLikeList.add(removeCard)

        checkCardIsLiked(manager.topPosition, true)

        cardsList[manager.topPosition].likesCount = cardsList[manager.topPosition].likesCount - 1

        checkCardLikeShareCount(manager.topPosition)
    }

    /**
     * Likes the top card without swiping it. The Top swipe setting only applies to a later
     * automatic swipe. The count rises only when the card was not already liked, so a second tap
     * on a liked card keeps it the same.
     */
    private fun likeACardIconDoubleClick(isFromDoubleTappedCard: Boolean) {

        if (manager.topPosition == cardsList.size) return

        isFromClick = true
        shouldRewindCard = false

        val setting = SwipeAnimationSetting.Builder()
            .setDirection(Direction.Top)
            .setDuration(Duration.Normal.duration)
            .setInterpolator(AccelerateInterpolator())
            .build()
        manager.setSwipeAnimationSetting(setting)

        AnalyticsUtils.logCardLikeEvent(
            fragmentRootView.context,
            true,
            cardsList[manager.topPosition],
            bookCateogryName,
            bookSummaryType,
            manager.topPosition,
            cardsList.size
        )

        // The check runs before the unlike entry is removed below. So after an unlike, a like
        // counts again: 4 becomes 3 on the unlike, then back to 4.
        if (!isLikedCard(
                cardsList[manager.topPosition].bookId,
                cardsList[manager.topPosition].bookCardId
            )
        ) {
            cardActionLikeList.add(cardsList[manager.topPosition])
            cardsList[manager.topPosition].likesCount =
                cardsList[manager.topPosition].likesCount + 1
        }

        val removeCard = cardsList[manager.topPosition]

        val unLikeIterator = cardActionUnLikeList.iterator()
        while (unLikeIterator.hasNext()) {
            if (unLikeIterator.next().bookCardId == removeCard.bookCardId) {
                unLikeIterator.remove()
            }
        }

        checkCardIsLiked(manager.topPosition, false)

        checkCardLikeShareCount(manager.topPosition)

        // Only the double-tap path plays the heart animation. The animation listener hides the
        // heart again when it ends.
        if (isFromDoubleTappedCard) {
            fragmentRootView.findViewById<LinearLayout>(R.id.linearLikeButton).visibility =
                View.VISIBLE
            val likeAnimImageView =
                fragmentRootView.findViewById<CircleImageView>(R.id.likeDoubleButtonImageView)
            likeAnimImageView.startAnimation(animation)
        }

        // Every like while logged out counts toward the login prompt.
        if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isEmpty()) {
            counterToShowLoginDialog += 1
            checkCanShowLoginDialog()
        }
    }

    /**
     * Both arrays are cleared first because setSpinnersValue runs on every reconnect. Without
     * clearing, the entries would pile up and the spinner indexes would shift.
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
     * Rebuilds the spinner adapter for the current source and installs the listener that loads
     * cards when the selection changes.
     */
    private fun setSpinnersValue() {
        settingSpinnerValues()

        if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter =
                ArrayAdapter(
                    fragmentRootView.context, R.layout.spinner_text, cardsSpinnerArrayStandAlone
                ).also { adapter ->
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter = adapter
                }
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>, view: View?, position: Int, id: Long
                    ) {

                        val currentSelectedToggle =
                            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                .getItemAtPosition(position).toString()
                        if (currentSelectedToggle == getString(R.string.following)) {

                            AnalyticsUtils.standAloneFollowingEventTapped(
                                fragmentRootView.context,
                                "Standalone Cards Tab Toggled",
                                "Following",
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).loginId
                            )

                            // A logged-out user is sent back to Trending and to the login screen.
                            // The flags let signInFromCardsFollowing open Following after a
                            // successful login.
                            if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isEmpty()) {
                                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                    .setSelection(0)

                                shouldForceFollowingEndPoint = true
                                openLoginScreen()
                                SessionManagerHelper.getInstance().isLoginFromCardsFragment = true
                                isTrendingFromFollowing = true
                            } else {

                                // Cached user stats let the Following view apply at once. Without
                                // them the profile is requested only when connected, so offline
                                // with no stats nothing loads here. A profile request still on its
                                // way brings the stats through userProfileObserver and is not sent again.
                                if (userPrefsHelper.userStatsDataInPref != null) {
                                    isUserFollowingAndFilterApplied()
                                } else {
                                    if (isConnected && commonProfileViewModel.userProfileResponse.value !is IRNetworkResult.Requesting) {
                                        commonProfileViewModel.getUserProfileData()
                                    }
                                }
                            }
                            // Both Following branches record the toggle and the wish for Following
                            // content, including the logged-out one whose forced Trending
                            // selection overwrites them again.
                            currentSelectedToggleRecommendation =
                                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                    .getItemAtPosition(position).toString()
                            shouldForceFollowingEndPoint = true
                        } else if (currentSelectedToggle == getString(R.string.trending)) {

                            AnalyticsUtils.standAloneFollowingEventTapped(
                                fragmentRootView.context,
                                "Standalone Cards Tab Toggled",
                                "Trending",
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).loginId
                            )
                            // Pending likes, unlikes and metrics are sent with this Trending
                            // request and cleared from memory.
                            val likesDetail = saveAllLikesAndMetricsData(true)

                            if (isCardFilterListApplied.not()) {
                                isCardFilterListApplied = true
                                cardsViewModel.getCardsFilterList()
                            }


                            // With an active filter the ids come from the current category
                            // statuses. The request uses the offset as it stands, which is 0 after
                            // every reset here.
                            if (anyFilterAppiled) {

                                val filterIds =
                                    CardsHelper.processFilterResponseAndGetFilterIds(cardsFliterList)
                                cardsViewModel.getRecommendedCardsWithFilters(
                                    offsetLimit,
                                    AppConstants.RECOMMENDED_CARDS_LIMIT,
                                    filterIds,
                                    likesDetail.cardMetricList,
                                    likesDetail.cardActionLikeList,
                                    likesDetail.cardActionUnLikeList
                                )
                            } else {
                                cardsViewModel.getRecommendedCards(
                                    offsetLimit,
                                    AppConstants.RECOMMENDED_CARDS_LIMIT,
                                    likesDetail.cardMetricList,
                                    likesDetail.cardActionLikeList,
                                    likesDetail.cardActionUnLikeList
                                )
                            }
                            currentSelectedToggleRecommendation =
                                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                    .getItemAtPosition(position).toString()

                            shouldForceFollowingEndPoint = false
                            // Keeps isLoginFromCardsFragment set when this Trending selection was
                            // forced by the logged-out Following branch, and clears it for a real
                            // choice of Trending.
                            if (!isTrendingFromFollowing) {
                                SessionManagerHelper.getInstance().isLoginFromCardsFragment = false
                            } else {
                                isTrendingFromFollowing = false
                            }
                            followingUniversalLoading = false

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
            ).also { adapter ->
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter = adapter
            }

            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>, view: View?, position: Int, id: Long
                    ) {
                        val currentSelectedToggle =
                            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                .getItemAtPosition(position).toString()
                        // The three book-preview branches only log analytics. Loading happens
                        // below.
                        if (currentSelectedToggle == getString(R.string.all)) {

                            AnalyticsUtils.standAloneFollowingEventTapped(
                                fragmentRootView.context,
                                "Book Preview Cards Tab Toggled",
                                "All",
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).loginId
                            )
                        } else if (currentSelectedToggle == getString(R.string.community)) {
                            AnalyticsUtils.standAloneFollowingEventTapped(
                                fragmentRootView.context,
                                "Book Preview Cards Tab Toggled",
                                "Community",
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).loginId
                            )
                        } else if (currentSelectedToggle == getString(R.string.oblatia)) {
                            AnalyticsUtils.standAloneFollowingEventTapped(
                                fragmentRootView.context,
                                "Book Preview Cards Tab Toggled",
                                "Oblatia",
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).loginId
                            )
                        }
                        currentSelectedToggle?.let {
                            // A request goes out only when the selection differs from the stored
                            // toggle. The new choice is saved per book, and networkObserver
                            // restores it on the next open.
                            if (it != currentSelectedToggleBookPreview) {
                                currentSelectedToggleBookPreview =
                                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                        .getItemAtPosition(position).toString()
                                cardsViewModel.getBookCardsData(
                                    selectedBookId,
                                    cardsSpinnerArrayBookPreview[position]
                                )
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                                    .updateLastToggleStandAlone(
                                        selectedBookObjId, cardsSpinnerArrayBookPreview[position])
                            }

                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }

                }
        }
    }

    /**
     * Expects stored stats with a non-null follows value; the `!!` throws otherwise. Zero follows
     * shows suggested people. Otherwise Following content is loaded, filtered when a filter is
     * active. Example: 0 follows shows suggestions, and 3 follows with a filter loads the filtered
     * Following list.
     */
    private fun isUserFollowingAndFilterApplied() {
        val userStatsData = userPrefsHelper.userStatsDataInPref
        var followCount = userStatsData?.follows!!
        if (followCount <= 0) {
            setNoRecommendationCardData(
                if (anyFilterAppiled) TAG_NO_RECOMMENDATION_FILTER_APPLIED else TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED,
                context?.getString(R.string.no_cards_found).toString(),
                context?.getString(R.string.cards_toggle_stand_alone_trending).toString(),true
            )
        } else {
            if (anyFilterAppiled) {
                val selectedFilterIds = CardsHelper.processFilterResponseAndGetFilterIds(cardsFliterList)
                AnalyticsUtils.logFilterCategorySelectEvent(fragmentRootView.context, selectedFilterIds)
                cardsViewModel.serverWithFilterFollowingContent(selectedFilterIds)
                updatedCardFilterScreen(false)
            } else {
                // The flag is read before updatedCardFilterScreen so the loader decision uses its
                // value from before this call.
                val universalLoading = followingUniversalLoading
                updatedCardFilterScreen(false)
                cardsViewModel.serverFollowingContent()
                if (universalLoading) {
                    cardsViewModel.recommendedCardsResponse.value = IRNetworkResult.Requesting
                }
            }
        }
    }

    /**
     * The spinner row is shown only for the two known sources. Any other source leaves it as it
     * is.
     */
    private fun checkForSpinnerVisibility() {
        if (intentSource == AppConstants.FROM_BOOK_OVERVIEW) {
            fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = View.VISIBLE
        }else if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
            fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = View.VISIBLE
        }

    }

    /**
     * Handles every connectivity change. Offline shows only the no-network layout. Back online,
     * each source reloads what it needs and the error layouts are cleared.
     */
    private val networkObserver = Observer<Boolean> { isConnected ->
        this.isConnected = isConnected
        if (isConnected) {
            //if intent came from bookOverview
            if (intentSource == AppConstants.FROM_BOOK_OVERVIEW) {
                // A book stack that was finished shows the next-book countdown again instead of
                // the empty stack.
                if (manager.topPosition == cardsCount) {
                    fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility =
                        View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                        View.VISIBLE
                    showButtonAnimation()
                } else {
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                        View.VISIBLE
                    fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                        View.GONE
                    // Cards load only when none are shown yet, so a reconnect does not reset a
                    // stack in progress.
                    if (cardsList.isNullOrEmpty()) {
                        if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(
                                selectedBookObjId
                            ).isNullOrEmpty()
                        ) {
                            setSpinnersValue()
                            // The stored toggle is set before setSelection, so the spinner
                            // listener finds no change and the request below is the only one.
                            currentSelectedToggleBookPreview = getString(R.string.all)
                            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(2)
                            // Spinner positions and cardsSpinnerArrayBookPreview indices must
                            // stay aligned: 0 is oblatia, 1 is community, 2 is all.
                            cardsViewModel.getBookCardsData(
                                selectedBookId,
                                cardsSpinnerArrayBookPreview[2]
                            )
                        } else {
                            setSpinnersValue()
                            // Example: a stored "community" selects position 1 and requests
                            // cardsSpinnerArrayBookPreview[1]. A stored value matching none of the
                            // three sends no request.
                            when {
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(selectedBookObjId) == getString(
                                    R.string.oblatia) -> {
                                    currentSelectedToggleBookPreview = getString(R.string.oblatia)
                                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(0)
                                    cardsViewModel.getBookCardsData(
                                        selectedBookId,
                                        cardsSpinnerArrayBookPreview[0]
                                    )
                                }
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(selectedBookObjId) == getString(
                                    R.string.community) -> {
                                    currentSelectedToggleBookPreview = getString(R.string.community)
                                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(1)
                                    cardsViewModel.getBookCardsData(
                                        selectedBookId,
                                        cardsSpinnerArrayBookPreview[1]
                                    )
                                }
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(selectedBookObjId) == getString(
                                    R.string.all) -> {
                                    currentSelectedToggleBookPreview = getString(R.string.all)
                                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(2)
                                    cardsViewModel.getBookCardsData(
                                        selectedBookId,
                                        cardsSpinnerArrayBookPreview[2]
                                    )
                                }
                            }
                        }
                    }
                }

            }//if intent came from Stand Alone tab
            else if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                // Logged-in users load through the spinner's Trending or Following branch. The
                // direct request is for logged-out users only, and only while the tab is visible.
                offsetLimit = 0 // offset set to 0 as it will call initial recommended API
                setSpinnersValue()
                if(UserAccountPrefsHelper.getInstance(fragmentRootView.context).getEmailFromAccount().isEmpty()){

                    val dataForRecommeodedAPI = saveAllLikesAndMetricsData(true)
                    if(!isHidden) {
                        cardsViewModel.getRecommendedCards(
                            offsetLimit,
                            AppConstants.RECOMMENDED_CARDS_LIMIT,
                            dataForRecommeodedAPI.cardMetricList,
                            dataForRecommeodedAPI.cardActionLikeList,
                            dataForRecommeodedAPI.cardActionUnLikeList
                        )
                    }
                    // Logged-out users get the filter categories on every reconnect, even when the
                    // tab is hidden.
                    cardsViewModel.getCardsFilterList()
                }
            }

            if (fromShareSource.isNotEmpty() && fromShareSource == GAConstants.Property.FROM_SHARE_SOURCE) {
              fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
                if (cardsList.isNullOrEmpty()) {
                    // A shared-link open with no cards yet selects All, and the spinner listener
                    // then loads its cards.
                    view?.findViewById<AppCompatSpinner>(R.id.spinnerFilter)!!.setSelection(2)
                }

            }

            // Once connected, the stack container and the no-network layout are always switched,
            // and a leftover oops screen is cleared.
            fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
            fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.GONE

            if (fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility == View.VISIBLE) {
                fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                    View.GONE
            }

        } else {
            fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.VISIBLE
        }
    }


    /**
     * The server's liked cards replace the local copy: old rows are deleted before the new ones
     * are inserted. Bodies of any other type are ignored.
     */
    private val likedCardsObserver = Observer<IRNetworkResult> {

        when (it) {
            is IRNetworkResult.Requesting -> {

            }
            is IRNetworkResult.Success -> {
                when (val networkResponse = it.response?.body()) {
                    is BookCardsResponse -> {
                        cardsViewModel.deleteLocalData()
                        cardsViewModel.insertCardsInLocal(networkResponse.bookCards)

                    }
                    else -> {
                    }
                }
            }

            is IRNetworkResult.Failure -> {
            }
        }

    }

    /**
     * Observes suggesting users api response from backend
     */
    private fun recommendedUsersResponseObserver(networkResult: IRNetworkResult?) {
        // Drives the suggested-people screen that setNoRecommendationCardData opens for users who
        // follow nobody.
        when (networkResult) {
            is IRNetworkResult.Requesting -> {
                // if requesting
                fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<RecyclerView>(R.id.follow_users_recyclerview)
                    .visibility = View.GONE
                fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<RelativeLayout>(R.id.relative_following)
                    .visibility = View.GONE
                fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<View>(R.id.cardsFollowLoadingView)
                    .visibility = View.VISIBLE
                AppUtils.updateLoaderImage(
                    fragmentRootView.context,
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<View>(R.id.cardsFollowLoadingView)
                        .findViewById<IRAppImageView>(R.id.loaderImage)
                )

                fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<View>(R.id.cardsFollowLoadingView)
                    .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility =
                    View.GONE

            }
            is IRNetworkResult.Success -> {
                // update UI for network call success
                // hide loader
                fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<View>(R.id.cardsFollowLoadingView)
                    .visibility = View.GONE

                val profileSearch = networkResult.response.body() as? ProfileSearch
                // The list appears only for a 200 reply with a ProfileSearch body. Any other
                // success shows the "no profiles" text instead.
                if (networkResult.response.code() == 200 && profileSearch != null) {
                    //Recommended users fetched successfully
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<AppCompatTextView>(R.id.noFollowResultsView).visibility =
                        View.GONE
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RecyclerView>(R.id.follow_users_recyclerview)
                        .visibility = View.VISIBLE
                    // The list gets a bottom margin equal to the action bar height.
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RecyclerView>(R.id.follow_users_recyclerview).setMargins(
                            0, 0, 0,
                            AppUtils.getActionbarHeight(fragmentRootView.context)
                        )
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RelativeLayout>(R.id.relative_following)
                        .visibility = View.VISIBLE
                    fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility =
                        View.VISIBLE
                    processProfileResponse(profileSearch)
                } else {
                    //Recommended users fetched failed
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<AppCompatTextView>(R.id.noFollowResultsView).visibility =
                        View.VISIBLE
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<AppCompatTextView>(R.id.noFollowResultsView)
                        .text = resources.getString(R.string.no_profiles_found_text)
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RecyclerView>(R.id.follow_users_recyclerview)
                        .visibility = View.GONE
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RelativeLayout>(R.id.relative_following)
                        .visibility = View.GONE
                }
            }
            is IRNetworkResult.Failure -> {
                // update UI for network call failure
                isFreshFilterCall = false;
                if (isConnected) {
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                        View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                        View.GONE
                    val resourceId = resources.getIdentifier(
                        CARDS_OOPS_IMAGE_RES_NAME, "raw", context?.packageName
                    )
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout)
                        .findViewById<IRAppImageView>(R.id.cardsOopsImage)
                        .loadSvgImage(resourceId, resourceId)
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                        View.VISIBLE
                }
            }
            else -> {

            }
        }
    }

    /**
     * Binds the suggestions and locks the Following button and filter icon. followClickListener
     * unlocks them after the first follow.
     */
    private fun processProfileResponse(response: ProfileSearch) {
        profileSearchAdapter.apply {
            updateData(response.userProfileResults.toArrayList())
            isFromStandaloneTab = true
        }

        fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
            .findViewById<RecyclerView>(R.id.follow_users_recyclerview).apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                adapter = profileSearchAdapter
            }
        fragmentRootView.findViewById<RelativeLayout>(R.id.relative_following).apply {
            isEnabled = false
            setBackgroundResource(R.drawable.following_user)
        }
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).apply {
            isEnabled = false
            alpha = 0.5f
        }
    }

    private fun cardsFilterResponse() {
        cardsViewModel.cardsFilterCategoryResponse.observe(viewLifecycleOwner, Observer { result ->
            handleCardsFilterResult(result)
        })
    }

    /**
     * Requesting is ignored. A successful body replaces the category list and binds a new adapter,
     * so earlier selections survive only through the statuses in the response.
     */
    private fun handleCardsFilterResult(result: IRNetworkResult) {
        if (result is IRNetworkResult.Requesting) {
            return
        }
        when (result) {
            is IRNetworkResult.Success -> {
                val networkResult = result.response
                val cardsFiltersResponse = networkResult.body() as? CardsFilters
                cardsFiltersResponse?.let { response ->
                    val mSharedPreferences = fragmentRootView.context.applicationContext
                    val prefs = (mSharedPreferences as OblatiaApp).filterStatus
                    // With filterStatus set, anyFilterAppiled is computed from the list held
                    // before this response replaces it. Otherwise every status is reset to 0 and
                    // no filter counts as applied.
                    if (prefs) {
                        anyFilterAppiled = cardsFliterList.any { it.status == 1 }
                    } else {
                        // Without an active filter state every category starts unselected
                        response.filterCategoriesList.forEach {
                            it.status = 0
                        }
                        anyFilterAppiled = false
                    }
                    cardsFliterList = response.filterCategoriesList
                    val layoutManager = LinearLayoutManager(context)
                    layoutManager.orientation = LinearLayoutManager.VERTICAL
                    fragmentRootView.findViewById<RecyclerView>(R.id.cards_filter_recyclerview).layoutManager = layoutManager
                    cardsFliterAdapter = CardsFilterRecyclerAdapter(cardsFliterList, this)
                    fragmentRootView.findViewById<RecyclerView>(R.id.cards_filter_recyclerview).adapter = cardsFliterAdapter
                }
            }

            is IRNetworkResult.Failure -> {
            }

            else -> {
            }
        }
    }

    private fun bookCardsObserver() {
        cardsViewModel.bookCardsResponse.observe(viewLifecycleOwner, Observer { result ->
            handleBookCardsResult(result)
        })
    }

    /**
     * Handles the single-book card stack: the loader while requesting, the cards with their saved
     * position on success, and the oops screen on failure while connected.
     */
    private fun handleBookCardsResult(result: IRNetworkResult) {
        when (result) {
            is IRNetworkResult.Requesting -> {
                fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.GONE
                fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility = View.VISIBLE
                fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
                fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
                fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.GONE
                fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE
                AppUtils.updateLoaderImage(
                    fragmentRootView.context,
                    view!!.findViewById<View>(R.id.cardsLoadingView).findViewById<IRAppImageView>(R.id.loaderImage)
                )
                fragmentRootView.findViewById<View>(R.id.cardsLoadingView)
                    .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.GONE
                fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = View.GONE
            }

            is IRNetworkResult.Success -> {
                val networkResult = result.response
                val bookCardsResponse = networkResult.body() as? BookCardsResponse
                if (bookCardsResponse != null && bookCardsResponse.bookCards.isNotEmpty()) {
                    // Only the first book in the response is used. Its count and ids replace the
                    // fragment's, so later swipes and stored positions refer to it.
                    val data = bookCardsResponse.bookCards[0]
                    cardsCount = data.cardCount ?: 0
                    selectedBookId = data.bookId ?: 0L
                    selectedBookObjId = data.bookObjectId ?: ""
                    // A count of 0 shows the empty state. Its button offers the other source:
                    // community suggests the first source, the first source suggests community,
                    // and All gets an empty label.
                    if (cardsCount != 0) {
                        processCardsResponse(data.cards)
                        fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.VISIBLE
                        fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText).visibility = View.GONE
                        lastViewedCardId =
                            UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                                .getLastViewedCardId(selectedBookObjId)
                        // A shared link's card id comes from the arguments, replacing the stored
                        // last-viewed card.
                        if (fromShareSource.isNotEmpty() && fromShareSource == GAConstants.Property.FROM_SHARE_SOURCE) {
                            lastViewedCardId = this.arguments?.getLong("last_viewed_card_id", 0L) ?: 0L
                        }
                        // Resume the stack at the last viewed card, otherwise start from the first one
                        var isLastViewedCardIdExists = false
                        // Example: cards 11, 12 and 13 with card 12 last viewed moves the top to
                        // index 1 and shows 2 as the position. The loop does not stop early, so
                        // with repeated ids the last match wins.
                        cardsList.forEachIndexed { index, card ->
                            if (card.bookCardId == lastViewedCardId) {
                                manager.setTopPosition(index)
                                manager.scrollToPosition(index)
                                updateCardsCountText(index + 1)
                                isLastViewedCardIdExists = true
                            }
                        }
                        if (!isLastViewedCardIdExists) {
                            manager.setTopPosition(0)
                            manager.scrollToPosition(0)
                            updateCardsCountText(1)
                        }
                    } else {
                        fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = View.VISIBLE
                        fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE
                        val tag = if (anyFilterAppiled) TAG_NO_RECOMMENDATION_FILTER_APPLIED else TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED
                        val cardsTitle = if (anyFilterAppiled) context?.getString(R.string.no_cards_found_filter).toString() else context?.getString(R.string.no_cards_found).toString()
                        val cardsDesc = if (anyFilterAppiled) context?.getString(R.string.cards_change_filter).toString() else if (currentSelectedToggleBookPreview == getString(R.string.community)) context?.getString(R.string.cards_toggle_book_over_oblatia).toString() else if (currentSelectedToggleBookPreview == getString(R.string.oblatia)) context?.getString(R.string.cards_toggle_book_over_community).toString() else ""
                        setNoRecommendationCardData(tag, cardsTitle, cardsDesc, false)
                    }
                } else {
                    // A missing or empty body shows a toast. It then posts Failure into the same
                    // LiveData, so this observer runs again and takes the Failure branch.
                    Toast.makeText(fragmentRootView.context, resources.getString(R.string.oops_error_text), Toast.LENGTH_SHORT).show()
                    cardsViewModel.bookCardsResponse.value = IRNetworkResult.Failure("Response Failed")
                }
            }

            is IRNetworkResult.Failure -> {
                if (isConnected) {
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
                    val resId: Int = resources.getIdentifier(CARDS_OOPS_IMAGE_RES_NAME, "raw", context?.packageName)
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).findViewById<IRAppImageView>(R.id.cardsOopsImage).loadSvgImage(resId, resId)
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.VISIBLE
                }
            }

            else -> {
            }
        }
    }

    /**
     * Stats are stored, and Following loads, only while Following is the chosen toggle. The
     * profile is always stored, and its picture updates both avatars for a logged-in user.
     */
    private val userProfileObserver = Observer<IRNetworkResult> { result ->
        when (result) {
            // nothing to do while the request is running or when it fails
            is IRNetworkResult.Requesting -> {
            }
            is IRNetworkResult.Success -> {
                val main = result.response.body() as? UserProfileMain
                if (result.response.code() == 200) {
                    if (main?.stats != null &&
                        currentSelectedToggleRecommendation == getString(R.string.following)
                    ) {
                        userPrefsHelper.updateUserStatsDataInPrefs(main.stats)
                        followingUniversalLoading = false
                        isUserFollowingAndFilterApplied()
                    }
                    if (main?.userprofile != null) {
                        userPrefsHelper.updateProfileDataInPrefs(main.userprofile)
                        val profileDataInPref = userPrefsHelper.getProfileDataInPref()
                        if (userPrefsHelper.getEmailFromAccount() != "" && profileDataInPref != null &&
                            AppUtils.isNull(profileDataInPref.profile_picture).isNotEmpty()
                        ) {
                            GlideApp.with(fragmentRootView.context)
                                .load(profileDataInPref.profile_picture)
                                .placeholder(R.drawable.bg_with_dummyprofile)
                                .into(fragmentRootView.findViewById<CircleImageView>(R.id.dismissCardBtn))
                            GlideApp.with(fragmentRootView.context)
                                .load(profileDataInPref.profile_picture)
                                .placeholder(R.drawable.bg_with_dummyprofile)
                                .into(fragmentRootView.findViewById<CircleImageView>(R.id.userCreateCardProfile))
                        }
                    }
                }
            }
            is IRNetworkResult.Failure -> {
            }
        }
    }

    /**
     * Acts only when the login started from the Following toggle. Other logins trigger this
     * LiveData without effect here.
     */
    private val signInFromCardsFollowing = Observer<Boolean> {
        if (SessionManagerHelper.getInstance().isLoginFromCardsFragment) {
            shouldForceFollowingEndPoint = true
            checkForFollowingCards()
        }
    }

    /**
     * After a login started from the like prompt, the profile is fetched so the avatars and stats
     * refresh.
     */
    private val signInFromCardsSwipeLike = Observer<Boolean> {
        if (SessionManagerHelper.getInstance().isLoginFromCardsFragmentSwipe) {
            commonProfileViewModel.getUserProfileData()
        }
    }

    /**
     * Writes a count above zero back to the card now at the top and redraws the comment counter. A
     * count of 0 changes nothing.
     */
    private val cardsCommentCountObserver = Observer<Boolean> {
        if (it) {
            if (SessionManagerHelper.getInstance().cardsCommentsCount > 0) {

                cardsList[manager.topPosition]
                    .commentsCount = SessionManagerHelper.getInstance().cardsCommentsCount

                updateCardCommentCount(manager.topPosition)
            }
        }
    }

    /**
     * Shows the stack and enables the filter icon. `ArrayList(response)` makes a new list, which
     * is why the cast to ArrayList below always holds. Callers that restore a saved position do so
     * after this call.
     */
    private fun processCardsResponse(response: List<CardsItem>) {
        fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE
        fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.GONE
        fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE
        fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
        fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.VISIBLE
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled = true
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).alpha = 1.0f
        cardsList = emptyList()
        cardsList = ArrayList(response)
        cardsDataAdapter.updateCardsData(cardsList as ArrayList<CardsItem>)

        fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).scrollToPosition(0)

        checkForSpinnerVisibility()
    }

    /**
     * Configures the manager that is actually used. Swipes go up, right or left, never down, with
     * a much lower swipe threshold (0.05) and a wider tilt than the lazy defaults. An up swipe
     * counts as a like in onCardSwiped.
     */
    private fun initializeCards() {
        val direction = listOf(Direction.Top, Direction.Right, Direction.Left)
        manager.setStackFrom(StackFrom.None)
        manager.setVisibleCount(3)
        manager.setTranslationInterval(8.0f)
        manager.setScaleInterval(0.95f)
        manager.setSwipeThreshold(0.05f)
        manager.setMaxDegree(50.0f)
        manager.setDirections(direction)
        manager.setCanScrollHorizontal(true)
        manager.setCanScrollVertical(true)
        manager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual)
        manager.setOverlayInterpolator(LinearInterpolator())
        fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).layoutManager = manager
        cardsDataAdapter = CardsDataRecyclerAdapter(
            fragmentRootView.context,
            emptyList(),
            cardShareClickListener, true
        ).also {
            fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).adapter = it
            val cardStackAnimator: RecyclerView.ItemAnimator? =
                fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).itemAnimator
            // Change animations let notifyItemChanged, used after swipes and debug taps,
            // cross-fade the redrawn card.
            if (cardStackAnimator is DefaultItemAnimator) {
                cardStackAnimator.supportsChangeAnimations = true
            }
        }

    }

    /**
     * The parameter shadows the field. It is the 1-based position, and this.cardsCount is the
     * total. Example: position 4 of 20 passes 4 and 20 to the format string.
     */
    fun updateCardsCountText(cardsCount: Int) {
        val cardsCountLiked = String.format(
            this@CardsFragmentSwipe.resources
                .getString(R.string.count_of_liked_cards_format_text),
            cardsCount,
            this.cardsCount
        )

        fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).text =
            cardsCountLiked
    }


    /**
     * Any manual drag clears the click flag, so a later swipe up goes through the like step in
     * onCardSwiped.
     */
    override fun onCardDragging(direction: Direction?, ratio: Float) {
        isFromClick = false
    }

    /**
     * The library has already advanced topPosition when this runs, so the swiped card is at
     * topPosition - 1. Example: swiping the first card makes topPosition 1, so cardTopPosition is
     * 0.
     */
    override fun onCardSwiped(direction: Direction) {

        Log.v(CardsFragmentSwipe.javaClass.name, " ON CARD SWIPE ")

        var cardTopPosition = 0
        cardTopPosition = when {
            manager.topPosition > 0 -> manager.topPosition - 1
            else -> 0
        }

        // The index of the last card in the adapter.
        val cardSize = cardsDataAdapter.getItemCount() - 1


        if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
            if (hasNextSetOfRecommendationCards && cardTopPosition >= cardSize) {
                Timber.e("-------Pagination called------")
                Log.v(CardsFragmentSwipe.javaClass.name, " FIRST IF $hasNextSetOfRecommendationCards $cardTopPosition SIZE $cardSize")
            }


            // In Following, the new top card and the list size are saved. Once the last card is
            // gone, top equals cardsCount and the first card's id is saved instead. Example: after
            // the 20th of 20 cards, card 0 is stored.
            if (currentSelectedToggleRecommendation == this@CardsFragmentSwipe.getString(R.string.following)) {

                var topPos = 0
                topPos = when {
                    manager.topPosition == cardsCount -> 0
                    else -> manager.topPosition
                }

                userPrefsHelper.updateLastViewedFollowingCardId(
                    selectedBookObjId,
                    cardsList.get(topPos).bookCardId
                )

                userPrefsHelper.updateLastViewedFollowingCardSize(
                    selectedBookObjId,
                    cardsList.size
                )
            }


            // Swiping the last card ends the stack. Following with a filter shows an empty state,
            // Following without one switches to Trending, and Trending shows an empty state whose
            // button text depends on the filter.
            if (cardTopPosition == cardsList.size - 1) {

                if (currentSelectedToggleRecommendation == this@CardsFragmentSwipe.getString(R.string.following)) {

                    val tagConditionToChange =
                        when {
                            anyFilterAppiled -> TAG_NO_RECOMMENDATION_FILTER_APPLIED
                            else -> TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED
                        }
                    if (anyFilterAppiled) {
                        AnalyticsUtils.logFilterClickEvent(fragmentRootView.context)

                        setNoRecommendationCardData(
                            tagConditionToChange,
                            this@CardsFragmentSwipe.context?.getString(R.string.no_cards_found)
                                .toString(),
                            this@CardsFragmentSwipe.context?.getString(R.string.cards_change_filter)
                                .toString(),
                            isFollowingTabData = false
                        )
                    } else {

                        fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                            .setSelection(0)
                        currentSelectedToggleRecommendation =
                            this@CardsFragmentSwipe.getString(R.string.trending)
                        updatedCardFilterScreen(false)
                    }

                } else {
                    val messageFromBackend: String
                    val filterMessage: String
                    val tagConditionToChange =
                        when {
                            anyFilterAppiled -> {
                                messageFromBackend =
                                    this@CardsFragmentSwipe.context?.getString(R.string.cards_no_recom_no_filter_error)
                                        .toString()
                                filterMessage =
                                    this@CardsFragmentSwipe.context?.getString(R.string.cards_change_filter)
                                        .toString()

                                TAG_NO_RECOMMENDATION_FILTER_APPLIED

                            }
                            else -> {
                                messageFromBackend =
                                    this@CardsFragmentSwipe.context?.getString(R.string.card_no_recom_filter_error)
                                        .toString()
                                filterMessage =
                                    this@CardsFragmentSwipe.context?.getString(R.string.cards_discover_titles)
                                        .toString()

                                // Without a filter, the button reads cards_discover_titles, the
                                // text handleCardTagClick looks for before opening discovery.
                                TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED
                            }
                        }
                    setNoRecommendationCardData(
                        tagConditionToChange,
                        messageFromBackend,
                        filterMessage,
                        isFollowingTabData = false
                    )
                }
            }

            // A metric is recorded for every swipe in the standalone tab only.
            addToMetricListUserAction(direction, cardTopPosition)
        }


        // Likes and metrics are checked against the batch size after every swipe, whatever the
        // source.
        checkForBatchUpdateOfLikesAndMetrics() // to call worker / batch update for every 15 cards

        // In book mode, swiping the last card hides the stack and starts the next-book countdown.
        if (intentSource == AppConstants.FROM_BOOK_OVERVIEW) {

            if (manager.topPosition == cardsCount) {
                view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility = View.VISIBLE
                showButtonAnimation()
            } else {
                view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility = View.GONE
            }
        }

        if (direction == Direction.Top) {
            if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isEmpty()) {
                shouldRewindCard = true
            }

        }

        shouldRewindCard = false

        // In book mode the new top card is saved as last viewed and the card before it is redrawn.
        // Example: swiping the third of 10 cards leaves top 3, redraws card 2, shows 4 and stores
        // card 3.
        if (intentSource == AppConstants.FROM_BOOK_OVERVIEW) {
            if (selectedBookObjId.isNotEmpty()) {
                val cardPosition: Int =
                    when {
                        manager.topPosition == cardsCount -> 0
                        else -> manager.topPosition
                    }
                // Returns when no card is on top, which also skips the shared-link handling and
                // the swipe-up like below.
                if (cardsList.size <= cardPosition) return
                cardsDataAdapter.notifyItemChanged(cardPosition - 1)
                updateCardsCountText(cardPosition + 1)

                userPrefsHelper.updateLastViewedCardId(
                    selectedBookObjId,
                    cardsList.get(cardPosition).bookCardId
                )
            }
        } else {
            val cardPositon: Int =
                when {
                    manager.topPosition == cardsCount -> 0
                    else -> manager.topPosition
                }
            cardsDataAdapter.notifyItemChanged(cardPositon - 1)
        }

        if (intentSource == AppConstants.FROM_BOOK_OVERVIEW) {
            if (manager.topPosition == cardsCount) {
                view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility = View.VISIBLE
                showButtonAnimation()
            } else {
                view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility = View.GONE
            }
        }

        // A shared-link open also ends with the next-book countdown once its last card is swiped.
        if (fromShareSource.isNotEmpty()) {
            if (fromShareSource == GAConstants.Property.FROM_SHARE_SOURCE) {
                if (manager.topPosition == cardsCount) {
                    view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility = View.GONE
                    view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility = View.VISIBLE
                    showButtonAnimation()
                } else {
                    view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility = View.VISIBLE
                    view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility = View.GONE
                }
            }
        }





        // A like from the button or a double tap has already been recorded, so the swipe is not
        // counted as a second like.
        if (isFromClick) return

        // An up swipe queues a like for the swiped card unless it is already queued, and notifies
        // createdCardInserted observers.
        if (direction == Direction.Top) {
            cardTopPosition = when {
                manager.topPosition > 0 -> manager.topPosition - 1
                else -> 0
            }
            if (cardsList.size <= cardTopPosition) return
            AnalyticsUtils.logCardLikeEvent(
                fragmentRootView.context,
                false,
                cardsList.get(cardTopPosition),
                bookCateogryName,
                bookSummaryType,
                cardTopPosition,
                cardsList.size
            )

            if (!cardActionLikeList.any {
                    it.bookCardId == cardsList[cardTopPosition].bookCardId
                }) {
                cardActionLikeList.add(cardsList[cardTopPosition])
            }
            SessionManagerHelper.getInstance().createdCardInserted.value = true
        }
    }

    /**
     * Shows the prompt only when the counter reaches exactly 10, then starts again. Example: the
     * 10th and 20th logged-out likes each show it.
     */
    private fun checkCanShowLoginDialog() {
        if (counterToShowLoginDialog == 10) {
            counterToShowLoginDialog = 0
            showLoginDialog()
        }
    }

    /**
     * Builds the metric for the swiped card: 1 for an up swipe, 0 otherwise, and the visible time
     * from startTimeMiles to now. Example: shown at t and swiped at t+4200 gives 4200 ms.
     */
    private fun addToMetricListUserAction(direction: Direction, cardTopPosition: Int) {
        val like = when {
            direction == Direction.Top -> 1
            else -> 0
        }

        val cardInfo = cardsList[cardTopPosition]
        val timeInVisible = System.currentTimeMillis() - cardInfo.startTimeMiles
        val timeStampPlayed = AppUtils.metricVisibleTimeStamp(cardInfo.startTimeMiles)

        val metric = CardMetrics(
            cardInfo.recommendedModel,
            timeStampPlayed,
            like,
            timeInVisible,
            cardInfo.bookCardId,
            cardInfo.slotID
        )
        cardListMetrics.add(metric)
    }

    /**
     * For a logged-in user, at least 15 pending likes and unlikes combined go to the save worker
     * and both lists are cleared. Example: 9 likes and 6 unlikes make 15 and are sent.
     */
    private fun checkForBatchUpdateOfLikesAndMetrics() {
        if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isNotEmpty()) {
            var totalLikesToSend = 0
            if (cardActionLikeList.isNotEmpty()) {
                totalLikesToSend += cardActionLikeList.size
            }
            if (cardActionUnLikeList.isNotEmpty()) {
                totalLikesToSend += cardActionUnLikeList.size
            }

            if (totalLikesToSend >= 15) {
                val cardLikeListIds = mutableListOf<Long>()
                val cardUnLikeListIds = mutableListOf<Long>()

                cardActionLikeList.forEach {
                    cardLikeListIds.add(it.bookCardId)
                }
                cardActionUnLikeList.forEach {
                    cardUnLikeListIds.add(it.bookCardId)
                }
                cardsViewModel.requestSaveCardsWorker(
                    ArrayList(cardLikeListIds),
                    ArrayList(cardUnLikeListIds)
                )
                cardActionLikeList.clear()
                cardActionUnLikeList.clear()
            }
        }

        // Metrics are sent when the list holds exactly 15. The list itself is cleared only by
        // metricListResponseObserver on a 200 reply.
        if (cardListMetrics.isNotEmpty() && cardListMetrics.size == 15) {
            cardsViewModel.saveCardRecommendationMetric(cardListMetrics)
        }
    }


    /**
     * The login prompt cannot be dismissed with back or by tapping outside. Only its two buttons
     * close it. The login button sets the flag that signInFromCardsSwipeLike checks after
     * returning.
     */
    private fun showLoginDialog() {
        val dialog = Dialog(requireContext())
        val view = layoutInflater.inflate(R.layout.login_strip_cards, null)
        dialog.setContentView(view)
        val btnLogin = dialog.findViewById(R.id.btn_loginsignup) as AppCompatButton
        btnLogin.setOnClickListener {
            val intent = Intent(fragmentRootView.context, AccountActivity::class.java)
            intent.putExtra(AppConstants.INTENT_FROM, AppConstants.FROM_LOGIN)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            fragmentRootView.context.startActivity(intent, null)
            shouldRewindCard = true
            dialog.dismiss()
            SessionManagerHelper.getInstance().isLoginFromCardsFragmentSwipe = true
        }
        val txtRemindMeLater = dialog.findViewById(R.id.txt_okay) as TextView
        txtRemindMeLater.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0x07000000))
        // The width is six sevenths of the screen, rounded. Example: 1080 px gives 925.71, so 926.
        var width = (AppUtils.screenWidth * 6 / 7.0).roundToInt()
        dialog.window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Each new top card refreshes the like icon, the position text, and the like, share and
     * comment counts.
     */
    override fun onCardAppeared(view: View, position: Int) {

        checkCardIsLiked(position, false)
        checkCardLikeShareCount(position)
        updateCardCommentCount(position)
    }

    // Advances the drawable level on each animator tick
    private fun onTimerTick(
        timeAnimator: TimeAnimator,
        totalTime: Long,
        deltaTime: Long
    ) {
        // Each tick raises the level by 60. Drawable levels run from 0 to 10000, so about 167
        // ticks reveal the whole layer.
        animationDrawable.level = currentLevel
        currentLevel += 60

    }

 /**
  * Applied to the login Intent before it starts. As defined it adds nothing.
  */
 private val openLoginScreenAction: (Intent) -> Unit = {}
  private fun checkCardIsLiked(currentBookPosition: Int, unlikeClick: Boolean) {
     // A position past the list, such as the end of the stack, leaves the icons and counter as
     // they are.
     if(cardsList.size<=currentBookPosition) {
         return
     }
      // On the first card there is nothing to replay, so the replay icon shows disabled and the
      // position reads 1.
      if(currentBookPosition<=0){
          updateCardsCountText(1)
          fragmentRootView.findViewById<AppCompatImageView>(R.id.reloadButtonCircle)
              .setImageResource(R.drawable.comments_refresh_disable)
      }else {
          fragmentRootView.findViewById<AppCompatImageView>(R.id.reloadButtonCircle)
              .setImageResource(R.drawable.comments_refresh_latest)
          updateCardsCountText(currentBookPosition + 1)
      }
    // An unlike click always shows the unlike heart. Otherwise isLikedCard decides, and the tag is
    // "like" in both of those cases.
    if(unlikeClick) {
        fragmentRootView.findViewById<CircleImageView>(R.id.likeButtonImageView).setImageResource(R.drawable.heart_comments_unlike)
    } else if (isLikedCard(
                    cardsList[currentBookPosition].bookId,
                    cardsList[currentBookPosition].bookCardId
            )
    ) {
        // Like
        fragmentRootView.findViewById<CircleImageView>(R.id.likeButtonImageView).setImageResource(R.drawable.heart_comments)
        fragmentRootView.findViewById<LinearLayout>(R.id.likeButton).tag = "like"
    } else {
        // UnLike
        fragmentRootView.findViewById<LinearLayout>(R.id.likeButton).tag = "like"
        fragmentRootView.findViewById<CircleImageView>(R.id.likeButtonImageView).setImageResource(R.drawable.heart_comments_unlike)
    }
 }

    /**
     * The position must be a valid index. Callers check it against the list size first.
     */
    internal fun checkCardLikeShareCount(position: Int) {
        likedShareCardCountUpdate(
            cardsList[position].likesCount,
            cardsList[position].sharesCount
        )
    }

    /**
     * The count is also stored in SessionManagerHelper, where cardsCommentCountObserver reads the
     * updated value after commenting.
     */
    private fun updateCardCommentCount(position: Int) {
        val commentCount = cardsList[position].commentsCount
        SessionManagerHelper.getInstance().cardsCommentsCount = commentCount
        if (commentCount == 0) {
            fragmentRootView.findViewById<TextView>(R.id.userCommentCount).text = ("0")
        } else {
            fragmentRootView.findViewById<TextView>(R.id.userCommentCount).text = commentCount.toString()
        }
    }


    /**
     * Starts the three-second countdown to the next book. If the animator is cancelled by the
     * next-book button or onPause, the ticks and finish do nothing. When it finishes, it presses
     * the next-book button.
     */
    private fun showButtonAnimation() {
        val timerText :AppCompatTextView? = view?.findViewById(R.id.timerText)
        timerText!!.text = String.format(resources.getString(R.string.cards_next_book_timer_text), "3")
        currentLevel = 0
        animator.start()
            countTimer = object : CountDownTimer(
                3000,
                1000
            ) {
                override fun onTick(millisUntilFinished: Long) {
                    if (!animator.isRunning) return
                    isCounterRunning = true
                    // While the countdown runs, the finished book's cards and count are dropped so
                    // the next book starts empty.
                    cardsList = ArrayList()
                    cardsCount = 0
                    if (view?.findViewById<AppCompatTextView>(R.id.timerText) != null)
                        // Shows whole seconds left plus one. Example: 2999 ms shows 3, 1999 shows
                        // 2 and 999 shows 1.
                        view?.findViewById<AppCompatTextView>(R.id.timerText)?.setText(
                                    String.format(
                                            resources.getString(R.string.cards_next_book_timer_text),
                                            (millisUntilFinished / 1000 + 1).toString()))
                }

                override fun onFinish() {
                    if (!animator.isRunning) return
                    isCounterRunning = false
                    if (view?.findViewById<View>(R.id.nextBookProgressBtn) != null)
                        view?.findViewById<AppCompatButton>(R.id.nextBookProgressBtn)?.callOnClick()
                }
            }
            (countTimer as CountDownTimer).start()

    }



  /**
   * The login screen starts as a new task from whatever context is attached. When detached it does
   * nothing.
   */
  private fun openLoginScreen() {
        context?.let {
            val intent = Intent(it, AccountActivity::class.java)
            openLoginScreenAction.invoke(intent)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.startActivity(intent, null)
        }
    }

   /**
    * Called by the filter adapter and by updatedCardFilterScreen. Clear is enabled and highlighted
    * only while some category is selected.
    */
   override fun filterCategoriesStates(state : Boolean) {
      // filter states
       if(state) {
           fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear)
                   .setTextColor(resources.getColor(R.color.search_tab_header_text_color))
           fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear)
                   .setEnabled(true)
       }else{
           fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear)
                   .setTextColor(resources.getColor(R.color.clear_text_color))
           fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear).isEnabled = false
       }
  }

  /**
   * Combines three sources: the locally stored liked cards, pending likes and pending unlikes. A
   * pending unlike always wins. Example: a card stored as liked but also pending unlike returns
   * false, and a card found only among pending likes returns true.
   */
  fun isLikedCard(bookId: Long, bookCardId: Long): Boolean {
        var isLiked: Boolean = false
        var isUnliked: Boolean = false
        livedatalikedCardsBooksList.forEach { bookCardsItem ->
            if (bookCardsItem.bookId == bookId) {
                bookCardsItem.cards.forEach { cardModel ->
                    if (cardModel.bookCardId == bookCardId) {
                        isLiked = true
                    }
                }
            }
        }
        cardActionLikeList.forEach { bookCardsItem ->
                if (bookCardsItem.bookCardId == bookCardId) {
                        isLiked = true
                    }
            }
        cardActionUnLikeList.forEach { bookCardsItem ->
            if (bookCardsItem.bookCardId == bookCardId) {
                isUnliked = true
            }
        }
        return if(isUnliked) {
            false
        }else {
            isLiked
        }
  }

  /**
   * A count of zero shows the word label instead of the number.
   */
  fun likedShareCardCountUpdate(likesCount: Int, shareCount: Int) {
        if (likesCount == 0) {
            fragmentRootView.findViewById<TextView>(R.id.likeCount).text = "Like"
        } else {
            fragmentRootView.findViewById<TextView>(R.id.likeCount).text = likesCount.toString()
        }
        if (shareCount == 0) {
            fragmentRootView.findViewById<TextView>(R.id.shareCount).text = "Share"
        } else {
            fragmentRootView.findViewById<TextView>(R.id.shareCount).text = shareCount.toString()
        }
    }


    @SuppressLint("MissingPermission")
    private fun doSlightVibrate() {

    }

    /**
     * These CardStackListener events need no handling here.
     */
    override fun onCardDisappeared(view: View?, position: Int) {

    }

    override fun onCardCanceled() {

    }

    override fun onCardRewound() {

    }

    /**
     * Returns cardsList without the cards whose ids appear among the liked books. removeAll
     * matches the same objects collected from cardsList, so equal cards are dropped even when
     * repeated.
     */
    private fun duplicateListCards(livedatalikedCardsBooksList: List<BookCardsItem>, cardsList: List<CardsItem>): List<CardsItem> {
        val differencetime = System.currentTimeMillis()
        val userAccount = UserAccountPrefsHelper.getInstance(fragmentRootView.context).userAccount
        var subject = userAccount?.subject ?: ""
        if(subject.isEmpty()){
            subject = SessionManagerHelper.getInstance().subject
        }

        // Collect the cards that already appear in the liked books
        var duplicatelist = mutableListOf<CardsItem>()
        livedatalikedCardsBooksList.forEach { books ->
            books.cards.forEach { cardsBook ->
                cardsList.forEach { cardObject ->
                    if (cardsBook.bookCardId == cardObject.bookCardId) {
                        duplicatelist.add(cardObject)
                    }
                }
            }
        }
        var tempDuplicateCardsList = cardsList
        if(duplicatelist.size>0){
            val originalArray = mutableListOf<CardsItem>();
            originalArray.addAll(cardsList)
            originalArray.removeAll(duplicatelist.toSet())
            tempDuplicateCardsList = originalArray
        }else {
            tempDuplicateCardsList = cardsList
        }
        Timber.e("-----duplicateListCards finding subjectId--" + subject + " and duplicatelist size--" + duplicatelist.size+", differencetime--"+(differencetime-System.currentTimeMillis()))
        return  tempDuplicateCardsList
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only MODE_NIGHT_NO gets the light colors. Any other mode, for example
     * MODE_NIGHT_FOLLOW_SYSTEM, takes the dark branch. The lookups use safe calls, so views
     * missing from this layout are skipped.
     */
    override fun onDayNightApplied(mode: Int) {
        if (mode == AppCompatDelegate.MODE_NIGHT_NO) {
            fragmentRootView.findViewById<FrameLayout>(R.id.card_swipe_bg)?.apply {
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.card_bg_light))
            }

            fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText)?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
            }

            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon)?.apply {
                setColorFilter(ContextCompat.getColor(requireContext(), R.color.bg_color_black))

            }

            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon)?.apply {
                setColorFilter(ContextCompat.getColor(requireContext(), R.color.bg_color_black))

            }
            view?.findViewById<TextView>(R.id.dropdownmenuitem)?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_color))
            }
            view?.findViewById<TextView>(R.id.dropdownmenuitem)?.apply {
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.free_card_daily_bg))
            }
        } else {
            fragmentRootView.findViewById<FrameLayout>(R.id.card_swipe_bg)?.apply {
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.card_bg_dark))
            }

            fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText)?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
            }

            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon)?.apply {
                setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorWhite))

            }

            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon)?.apply {
                setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorWhite))

            }
            view?.findViewById<TextView>(R.id.dropdownmenuitem)?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
            }
            view?.findViewById<TextView>(R.id.dropdownmenuitem)?.apply {
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.darkfree_card_daily_bg))
            }
        }
    }
}
