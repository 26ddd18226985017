package co.oblatia.android.fragment

import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.CardShareClickListener
import co.oblatia.android.adapter.CardsDataRecyclerAdapter
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.UserProfileMain
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.CommonProfileViewModel
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.StackFrom
import com.yuyakaido.android.cardstackview.SwipeableMethod
import de.hdodenhof.circleimageview.CircleImageView

class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories,
    OnDayNightStateChanged {
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    /**
     * An empty object compiles only because every CardShareClickListener member has a default
     * body.
     */
    private val cardShareClickListener = object : CardShareClickListener {
    }
    var cardsCount = 0
    lateinit var fragmentRootView: View
    lateinit var profileDataPref: profileDataPref
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private var followingUniversalLoading = false
    private var currentSelectedToggleRecommendation: String = ""

    var cardsList: List<CardsItem> = emptyList()
    private var isFromClick = false
    private lateinit var cardsDataAdapter: CardsDataRecyclerAdapter

    private val userProfileObserver = Observer<IRNetworkResult> { result ->
        when (result) {
            // nothing to do while the request is running or when it fails
            is IRNetworkResult.Requesting -> {
            }
            is IRNetworkResult.Success -> {
                val main = result.response.body() as? UserProfileMain
                // Only an HTTP 200 body is applied; any other code in a Success result is ignored.
                if (result.response.code() == 200) {
                    // Stats are stored only while the Following toggle is selected, and only then
                    // is followingUniversalLoading cleared.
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
                        // The avatar loads only with a non-empty account email, stored profile
                        // data and a non-empty picture; the same image fills both views.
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

    private val signInFromCardsFollowing = Observer<Boolean> {
        if (SessionManagerHelper.getInstance().isLoginFromCardsFragment) {
            // A sign-in started from the cards screen forces the following endpoint on the next
            // check.
            shouldForceFollowingEndPoint = true
            checkForFollowingCards()
        }
    }

    private val signInFromCardsSwipeLike = Observer<Boolean> {
        if (SessionManagerHelper.getInstance().isLoginFromCardsFragmentSwipe) {
            // A sign-in started from a swipe refreshes the profile, which userProfileObserver then
            // handles.
            commonProfileViewModel.getUserProfileData()
        }
    }

    private val cardsCommentCountObserver = Observer<Boolean> {
        if (it) {
            if (SessionManagerHelper.getInstance().cardsCommentsCount > 0) {

                // Assumes manager.topPosition is a valid index into cardsList; a count of zero or
                // less leaves the card unchanged.
                cardsList[manager.topPosition]
                    .commentsCount = SessionManagerHelper.getInstance().cardsCommentsCount

                updateCardCommentCount(manager.topPosition)
            }
        }
    }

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
        // The cast only holds because cardsList was just set to a new ArrayList copy of the
        // response.
        cardsDataAdapter.updateCardsData(cardsList as ArrayList<CardsItem>)

        // New data always restarts the stack at the first card.
        fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).scrollToPosition(0)

        checkForSpinnerVisibility()
    }

    private fun initializeCards() {
        // Bottom is left out, so a downward swipe never completes.
        val direction = listOf(Direction.Top, Direction.Right, Direction.Left)
        manager.setStackFrom(StackFrom.None)
        manager.setVisibleCount(3)
        manager.setTranslationInterval(8.0f)
        // Each card behind the top is scaled by 0.95 again; with three visible, the third sits at
        // 0.95 × 0.95 = 0.9025.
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
            if (cardStackAnimator is DefaultItemAnimator) {
                // Change animations are turned on only when the stack uses a DefaultItemAnimator;
                // other animators are left untouched.
                cardStackAnimator.supportsChangeAnimations = true
            }
        }

    }

    fun updateCardsCountText(cardsCount: Int) {
        // The format takes the parameter first and the field second, e.g. cardsCount = 4 with
        // this.cardsCount = 20 fills the placeholders with 4 then 20.
        val cardsCountLiked = String.format(
            this@CardsFragmentSwipe.resources
                .getString(R.string.count_of_liked_cards_format_text),
            cardsCount,
            this.cardsCount
        )

        fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).text =
            cardsCountLiked
    }


    override fun onCardDragging(direction: Direction?, ratio: Float) {
        // Any drag clears isFromClick, so the swipe that follows counts as manual.
        isFromClick = false
    }

    companion object {
        fun newInstance() = CardsFragmentSwipe().apply {
            // An empty Bundle means arguments is never null for instances made here.
            arguments = Bundle()
        }
    }

}
