package co.oblatia.android.fragment

import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.CardsHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.CardsFilterCategoryItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.BookViewModel
import co.oblatia.android.viewmodel.CardsViewModel
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.Duration
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting
import de.hdodenhof.circleimageview.CircleImageView

class CardsFragmentSwipe : Fragment(), CardStackListener,
    filterCategories, OnDayNightStateChanged {

    lateinit var fragmentRootView: View
    lateinit var cardsList: List<CardsItem>

    private val onBackClick = View.OnClickListener {
        activity?.onBackPressed()
    }

    private val onFilterApplyClick = View.OnClickListener {
        updatedCardFilterScreen(false)

        // With filters applied, the selected filter ids are logged and sent with the request;
        // otherwise the unfiltered following content is requested.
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
            // Sets the recommended response to Requesting so its observers see a pending state
            // after the unfiltered request.
            cardsViewModel.recommendedCardsResponse.value = IRNetworkResult.Requesting
        }

        fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout).findViewById<RecyclerView>(
            R.id.follow_users_recyclerview
        ).visibility = View.GONE
        fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout).findViewById<RelativeLayout>(
            R.id.relative_following
        ).visibility = View.GONE
    }

    private val onCreateCardClick = View.OnClickListener {

        // Offline taps only show a toast, and no analytics event is logged.
        if (!isConnected()) {
            Toast.makeText(
                fragmentRootView.context,
                resources.getString(R.string.no_internet_taost_message),
                Toast.LENGTH_SHORT
            ).show()
            return@OnClickListener
        }

        // Only these two sources log an analytics event; any other source still loads the book
        // contents.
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
        // The book behind the card currently on top of the stack is the one whose contents are
        // loaded.
        bookViewModel.getBookContentsData(cardsList[manager.topPosition].bookId.toString())
    }

    private fun dislikeACard() {

        // topPosition equals cardsList.size once every card has been swiped, so there is no top
        // card and indexing cardsList would throw.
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

        // Removing through the iterator avoids a ConcurrentModificationException; matching on
        // bookCardId keeps a disliked card out of the like list.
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

    private fun likeACardIconDoubleClick(isFromDoubleTappedCard: Boolean) {

        // Same guard as in dislikeACard: with the stack exhausted, topPosition equals
        // cardsList.size and there is no card to like.
        if (manager.topPosition == cardsList.size) return

        isFromClick = true
        shouldRewindCard = false

        // The swipe animation is set to go upward before the like so that the next programmatic
        // swipe uses this direction and duration.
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

        // The like count is raised only the first time a card is liked, so repeated likes or
        // double taps do not inflate it.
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

        // Mirrors the dislike path, so a liked card is dropped from the unlike list and never sits
        // in both lists.
        val unLikeIterator = cardActionUnLikeList.iterator()
        while (unLikeIterator.hasNext()) {
            if (unLikeIterator.next().bookCardId == removeCard.bookCardId) {
                unLikeIterator.remove()
            }
        }

        checkCardIsLiked(manager.topPosition, false)

        checkCardLikeShareCount(manager.topPosition)

        if (isFromDoubleTappedCard) {
            fragmentRootView.findViewById<LinearLayout>(R.id.linearLikeButton).visibility =
                View.VISIBLE
            val likeAnimImageView =
                fragmentRootView.findViewById<CircleImageView>(R.id.likeDoubleButtonImageView)
            likeAnimImageView.startAnimation(animation)
        }

        // Only users without an account email are counted; checkCanShowLoginDialog decides when
        // the count is high enough to prompt a login.
        if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isEmpty()) {
            counterToShowLoginDialog += 1
            checkCanShowLoginDialog()
        }
    }

    companion object {
        fun newInstance() = CardsFragmentSwipe().apply {
            arguments = Bundle().apply {
            }
        }
    }

    internal lateinit var cardsViewModel: CardsViewModel
    private lateinit var bookViewModel: BookViewModel
    private var isConnected = false
    private lateinit var cardsFliterList: List<CardsFilterCategoryItem>
    private lateinit var bookCateogryName: String
    private lateinit var bookSummaryType: String
    private lateinit var intentSource: String

    private lateinit var cardsSpinnerArrayStandAlone: ArrayList<String>
    private lateinit var cardsSpinnerArrayBookPreview: ArrayList<String>

    private var isFromClick = false
    private var shouldRewindCard = false

    private lateinit var cardActionLikeList: MutableList<CardsItem>
    private lateinit var cardActionUnLikeList: MutableList<CardsItem>

    private var counterToShowLoginDialog: Int = 0

    /*
      * Default false
      * This var gets set to true when filter
      * is applied
      * */
    private var anyFilterAppiled: Boolean = false

    private lateinit var animation :Animation

    /**
     * Clearing first keeps repeated calls from appending duplicate spinner entries.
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

}
