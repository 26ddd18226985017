package co.oblatia.android.fragment

import android.animation.TimeAnimator
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.R
import co.oblatia.android.adapter.CardsDataRecyclerAdapter
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.model.UserAccount
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.ProfileListAdapter
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.utils.ThemeHelper
import co.oblatia.android.viewmodel.BookViewModel
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.CommonProfileViewModel

import com.yuyakaido.android.cardstackview.CardStackListener

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Fragment that shows book cards as a swipeable stack and reacts to swipe events, category filter
 * changes and day/night theme changes.
 */
class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories,
    OnDayNightStateChanged {

    private lateinit var cardsDataAdapter: CardsDataRecyclerAdapter
    private lateinit var networkObserver: Observer<Boolean>
    private lateinit var bookCardsObserver: Observer<IRNetworkResult>
    private lateinit var cardsFilterResponse: Observer<IRNetworkResult>
    private lateinit var likedCardsObserver: Observer<IRNetworkResult>
    private lateinit var recommendedCardsResponseObserver: Observer<IRNetworkResult>
    private lateinit var bookResponseObserver: Observer<IRNetworkResult>
    private lateinit var recommendedUsersResponseObserver: Observer<IRNetworkResult>
    private lateinit var livedataLikedCardObserver: Observer<List<BookCardsItem>>
    private lateinit var userProfileObserver: Observer<IRNetworkResult>
    private lateinit var updateUserStatsObserver: Observer<Boolean>
    private lateinit var signInFromCardsFollowing: Observer<Boolean>
    private lateinit var signInFromCardsSwipeLike: Observer<Boolean>

    private lateinit var profileSearchAdapter: ProfileListAdapter

    lateinit var profileDataPref: profileDataPref
    internal lateinit var fragmentRootView: View
    private lateinit var userPrefsHelper: UserAccountPrefsHelper

    //    Animation is used for Like button on Card
    private lateinit var animation: Animation
    private lateinit var animationDrawable: Drawable

    internal lateinit var cardsViewModel: CardsViewModel
    private lateinit var bookViewModel: BookViewModel

    private lateinit var commonProfileViewModel: CommonProfileViewModel
    private lateinit var profileClickListener: ProfileClickListener

    private var selectedBookId: Long = 0
    private var lastViewedCardId: Long = 0
    internal var cardsCount = 0
    private lateinit var selectedBookObjId: String
    private lateinit var bookSummaryType: String
    private lateinit var bookCateogryName: String
    private lateinit var intentSource: String
    private lateinit var bookResponseDeatilObserver: Observer<IRNetworkResult>
    private lateinit var cardListMetrics: MutableList<CardMetrics>
    private lateinit var animator: TimeAnimator
    private lateinit var timerListener: TimeAnimator.TimeListener
    private lateinit var fromShareSource: String

    //    Refreshes the cards when locally liked cards were deleted
    private val localLikedDeleteObserver = Observer<Boolean> {
        if (it) {
            // The whole list is refreshed because the signal carries no information about which
            // cards changed. A false value is ignored.
            cardsDataAdapter.notifyDataSetChanged()
        }
    }

    //    Clears the stored metrics once they were sent, otherwise keeps them for a later retry
    private val metricListResponseObserver = Observer<IRNetworkResult> { result ->
        if (result is IRNetworkResult.Success) {
            // Only a 200 response counts as delivered. Any other code, or a failure, keeps the
            // metrics in prefs so a later send can include them.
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

        fragmentRootView = inflater.inflate(R.layout.cards_fragment_swipe_view, container, false)
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentRootView.context)
        // profileClickListener is lateinit and must be assigned before this point. Reading it
        // while unset throws.
        profileSearchAdapter = ProfileListAdapter(ArrayList(), profileClickListener)

//        Entry and Exit animation for Like button with Heart Symbol
        animation = AnimationUtils.loadAnimation(fragmentRootView.context, R.anim.scale_in_heart_like)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // Hides the heart overlay once the like animation finishes, so it doesn't stay
                // over the card.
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
        // timerListener is lateinit and must already be assigned, or this throws.
        animator.setTimeListener(timerListener)

        // The view models are scoped to this fragment, not the activity. They outlive view
        // recreation but are not shared with other fragments.
        bookViewModel = ViewModelProvider(this).get(BookViewModel::class.java)
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)
        commonProfileViewModel = ViewModelProvider(this).get(CommonProfileViewModel::class.java)

//        Read the screen arguments
        if (arguments != null) {
            // Missing keys fall back to -1 for the count, 0 for the ids and "" for the strings.
            // With any arguments present, every lateinit String here ends up assigned.
            cardsCount = requireArguments().getInt("cards_count", -1)
            selectedBookId = requireArguments().getLong("selected_book_id")
            selectedBookObjId = requireArguments().getString("object_id") ?: ""
            lastViewedCardId =
                requireArguments().getLong("last_viewed_card_id")
            bookSummaryType = requireArguments().getString("summary") ?: ""
            bookCateogryName = requireArguments().getString("category") ?: ""
            intentSource = requireArguments().getString("extra_source") ?: ""
            fromShareSource = requireArguments().getString("title") ?: ""
            if(fromShareSource.isNotEmpty()){
                // Book contents are requested here only when the screen was opened from a share.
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
        cardsViewModel.cardsFromLocal.observe(viewLifecycleOwner, livedataLikedCardObserver)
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
        // An empty profileDataPref is used when nothing is stored, so the lateinit property is
        // always set after this line.
        profileDataPref = profileDataFromPref ?: profileDataPref()
        // Profile images are set up only when an account email is stored.
        if (userPrefsHelper.emailFromAccount != "") {
            if (profileDataFromPref is profileDataPref) {
                // The picture goes into two views: the dismiss button and the create-card avatar.
                // Both show the placeholder until the load completes.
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
                // There is an account but no cached profile, so the profile is fetched. The result
                // arrives through userProfileObserver.
                commonProfileViewModel.getUserProfileData()
            }
        }
        return fragmentRootView
    }

    companion object {
        /**
         * The empty Bundle makes arguments non-null. Every argument then takes its default:
         * cardsCount -1, ids 0, strings "".
         */
        fun newInstance() = CardsFragmentSwipe().apply {
            arguments = Bundle()
        }
    }
}
